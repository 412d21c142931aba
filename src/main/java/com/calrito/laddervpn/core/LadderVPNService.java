/*
 * Runs a device-wide VPN that reads every outgoing IP packet from a TUN interface on one worker
 * thread and decides where it goes. TCP from the device address is rewritten so it loops back to a
 * local TCP proxy, and the proxy's replies are rewritten to look as if they came from the real
 * server, using a NAT session keyed by the app's source port. DNS queries to port 53 go to a DNS
 * proxy, and other packets are written back to the interface with fresh checksums. Start goes
 * onStartCommand → startService → run → initializeProxies → startVPNLoop, and dispose tears
 * everything down. One packet buffer and its header views are reused for every packet, so packet
 * handling must stay on the single loop thread.
 */
package com.calrito.laddervpn.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.ipstack.dns.DnsPacket;
import com.calrito.laddervpn.core.ipstack.header.CommonMethods;
import com.calrito.laddervpn.core.ipstack.header.IPHeader;
import com.calrito.laddervpn.core.ipstack.header.TCPHeader;
import com.calrito.laddervpn.core.ipstack.header.UDPHeader;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.core.pac.RuleManager;
import com.calrito.laddervpn.core.proxy.NatSession;
import com.calrito.laddervpn.core.proxy.NatSessionManager;
import com.calrito.laddervpn.core.proxy.PZDNSProxyServer;
import com.calrito.laddervpn.core.proxy.PZTCPProxyServer;
import com.calrito.laddervpn.core.tunnel.learn.PZTunnelManager;
import com.calrito.laddervpn.core.utils.AppInfo;
import com.calrito.laddervpn.core.utils.AppProxyManager;
import com.calrito.laddervpn.core.utils.HttpHostHeaderParser;
import com.calrito.laddervpn.dto.ConnectDto;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.start.activity.PZSplashActivity;
import com.calrito.laddervpn.service.PZDataReceiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LadderVPNService extends VpnService implements Runnable {
    private static int LOCAL_IP;
    /**
     * Added to LadderDataMgr.getCurrentTime(), which this class treats as seconds, and the sum is
     * multiplied by 1000 for the alarm.
     */
    private static final int VPN_CHECK_INTERVAL_SECONDS  = 600; // check interval in seconds
    /**
     * The same request code is used when arming and cancelling, so both calls address the same
     * broadcast PendingIntent.
     */
    private static final int REQUEST_CODE_VPNCHECK  = 990;
    /**
     * Static flag read by the packet loop's conditions; clearing it lets the loop finish its
     * current read and exit.
     */
    public static boolean IsRunning;
    public static LadderVPNService Instance;

    private ParcelFileDescriptor vpnInterface;
    private PZDNSProxyServer dnsProxyServer;
    private PZTCPProxyServer tcpProxyServer;

    /**
     * Sums whole IP packet sizes of proxy replies rewritten back to apps; sentBytes below sums
     * packets forwarded from apps to the proxy.
     */
    private long receivedBytes;
    private long sentBytes;

    /**
     * RUNNING is set only when establishVPN gets an interface; every other path writes STOPPED
     * through changeState.
     */
    public volatile PZKey.VPNStatus state = PZKey.VPNStatus.STOPPED;
    private LadderVPNServiceCallback callback;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Thread vpnThread;

    /**
     * Holds one key per distinct SYN seen by isDuplicatePacket; nothing in this class removes
     * entries.
     */
    Set<String> processedConnections = new HashSet<>();
    /**
     * Taken from the loop's try-with-resources stream and nulled by disconnectVPN; every packet
     * write in this class goes through it.
     */
    private FileOutputStream vpnOutputStream;

    private ConnectDto connectDto;

    private final IBinder binder = new LocalBinder();

    /**
     * One read from the interface fills this buffer with one packet; the header objects are views
     * at fixed offsets, and the TCP/UDP offsets of 20 are reset to the real IP header length for
     * each packet.
     */
    private final byte[] packetBuffer = new byte[20000];
    private final IPHeader ipHeader = new IPHeader(packetBuffer, 0);
    private final TCPHeader tcpHeader = new TCPHeader(packetBuffer, 20);
    private final UDPHeader udpHeader = new UDPHeader(packetBuffer, 20);

    /**
     * The slice shares the packet buffer's bytes instead of copying them, so each new read also
     * changes what this buffer sees.
     */
    private ByteBuffer dnsBuffer = ((ByteBuffer) ByteBuffer.wrap(packetBuffer)
            .position(28)) // IP 헤더(20) + UDP 헤더(8) 이후 DNS 패킷 시작
            .slice();

    public LadderVPNService() {
        // Publishes this object through the static Instance as soon as the system constructs the
        // service, and calls RuleManager.getInstance() so the rule singleton exists before any
        // packet is checked.
        Instance = this;
        RuleManager.getInstance();
        PZLogger.info("VPNService initialized.");
    }

    // region Lifecycle Methods

    @Override
    public void onCreate() {
        super.onCreate();
        PZLogger.info("VPNService onCreate called.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or action starts the VPN; START_STICKY makes the system restart a
        // killed service with a null intent, which lands here too. The vpncheck action only runs
        // the expiry check, and any other action is ignored.
        if(intent == null || intent.getAction() == null) {
            startService();
        }
        else {
            PZLogger.info("LadderVPNService onStartCommand received action: " + intent.getAction());
            if("com.calrito.laddervpn.notify.vpncheck".equalsIgnoreCase(intent.getAction())) {
                serviceCheckStart();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds from the system using VpnService.SERVICE_INTERFACE get the platform binder; the
        // app's own BIND action and any other action get the LocalBinder.
        String action = intent.getAction();

        // 정확하게 system VPN action 만 처리하고, 나머지는 무시하거나 따로 분기 처리
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if ("com.calrito.laddervpn.service.BIND".equals(action)) {
            PZLogger.info("VPN Service onBind success");
            return binder;
        }

        // 기본적으로 Binder 반환 (안전하게 처리)
        return binder;
    }

    @Override
    public void onDestroy() {
        // The running flag is cleared first so the packet loop stops taking new reads, then the
        // alarm is cancelled and resources are released.
        super.onDestroy();
        PZLogger.info("VPNService is being destroyed...");

        // 서비스 상태 종료
        IsRunning = false;

        // 주기적 체크 서비스 중지
        serviceCheckStop();

        // 리소스 해제 및 정리
        dispose();

        // VPN 쓰레드 종료
        if (vpnThread != null) {
            // The interrupt ends a pending Thread.sleep in the packet loop; the resulting
            // InterruptedException reaches the loop's outer catch and cleanup.
            vpnThread.interrupt();
            vpnThread = null;
            PZLogger.info("VPN thread interrupted.");
        }

        PZLogger.info("VPNService destroyed.");
    }

    // endregion

    // region VPN Lifecycle Methods

    public void startService() {
        UserDto user = LadderDataMgr.getCurrentUser();

        // 글로벌 모드 설정
        boolean isGlobalModeDemand = "1".equalsIgnoreCase(PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND"));
        if (isGlobalModeDemand) {
            RuleManager.getInstance().setALL(false); // 글로벌 모드가 요구되면 ALL 규칙 해제
        } else {
            RuleManager.getInstance().setALL(true); // 기본 모드에서는 ALL 규칙 설정
        }

        // 사용자 및 계획 상태 확인
        boolean isPlanValid = user != null && user.getUserplan() != null && user.getUserplan().getIsactive() &&
                user.getUserplan().getEnd_time() > LadderDataMgr.getCurrentTime();

        // 사용자가 유료 회원인 경우
        if (isPlanValid) {
            // A valid plan with no docker_1 value falls through without starting a thread or
            // showing an error.
            if (user.getDocker_1() != null) {
                // The connection data is only logged in this class.
                this.connectDto = LadderDataMgr.getConnectDto();
                PZLogger.info("Start LadderVPN service server=%s port=%s", this.connectDto.host, this.connectDto.remotePort);
                // The new thread runs this object's run method, which does the whole setup, the
                // packet loop and the teardown.
                vpnThread = new Thread(this, "VPNServiceThread");
                vpnThread.start();

                IsRunning = true;

                // Arms the first expiry alarm and checks the plan right away.
                serviceCheckStart();
            }
        } else {

            // 사용자가 무료 회원이거나 계획이 유효하지 않은 경우
            disconnectVPN();

            // 만료 메시지 표시
            Navigator.INSTANCE.showError(PZLang.forKey("PLAN_OUT_DATE"));
        }
    }

    private void setupProxyConfig() {
        PZLogger.info("Proxy configuration loaded successfully.");
    }

    @Override
    public void run() {
        // Runs in order on the VPN thread: proxies first, so their port and state exist before
        // packets arrive, then the blocking packet loop, which returns only when the VPN stops.
        try {
            PZLogger.info("VPNService thread started.");

            setupProxyConfig();
            initializeProxies();
            startVPNLoop();
            changeState(PZKey.VPNStatus.STOPPED);
        } catch (Exception e) {
            IsRunning = false;
            changeState(PZKey.VPNStatus.STOPPED);

            PZLogger.error("Fatal error in VPNService", e);
        } finally {
            dispose();
        }
    }

    /**
     * Can run from both the worker's finally block and onDestroy, and it is synchronized with
     * disconnectVPN on the same object. A proxy field is nulled only after a successful stop, so a
     * later call skips proxies that already stopped. A failed stop leaves the field set so the
     * next call tries again.
     */
    private synchronized void dispose() {
        PZLogger.info("Disposing VPN resources...");

        // VPN 연결 해제
        disconnectVPN();

        // TCP 프록시 서버 종료
        if (tcpProxyServer != null) {
            try {
                tcpProxyServer.stop();
                tcpProxyServer = null;
                PZLogger.info("TCP proxy server stopped.");
            } catch (Exception e) {
                PZLogger.error("Error stopping TCP proxy server: %s", e.getMessage());
            }
        }

        // DNS 프록시 서버 종료
        if (dnsProxyServer != null) {
            try {
                dnsProxyServer.stop();
                dnsProxyServer = null;
                PZLogger.info("DNS proxy stopped.");
            } catch (Exception e) {
                PZLogger.error("Error stopping DNS proxy: %s", e.getMessage());
            }
        }

        // 서비스 종료
        try {
            // stopSelf leads the system to destroy the service, and onDestroy calls dispose again;
            // the null checks make that second pass skip what is already released.
            stopSelf();
            PZLogger.info("Service stopped.");
        } catch (Exception e) {
            PZLogger.error("Error stopping service: %s", e.getMessage());
        }

        IsRunning = false;
        changeState(PZKey.VPNStatus.STOPPED);
        PZLogger.info("Service state updated to STOPPED.");
        PZLogger.info("Exiting application process...");
    }

    // endregion

    // region VPN State Management

    public void changeState(PZKey.VPNStatus newState) {
        // Repeated states are ignored, so the callback fires only on real transitions and runs on
        // whatever thread called this, often the VPN thread.
        if(newState == this.state) {
            return;
        }

        this.state = newState;
        notifyStatusChanged(newState);
    }

    private void notifyStatusChanged(PZKey.VPNStatus status) {
        if (callback != null) {
            callback.onServiceStatusChanged(status);
        }
    }

    // endregion

    // region VPN Connection Management

    private ParcelFileDescriptor establishVPN() {
        Builder builder = new Builder();
        builder.setSession("LadderVPN")
                .addAddress("10.0.0.2", 24)
                .addRoute("0.0.0.0", 0)
                .setMtu(1500);
        // add dns
        builder.addDnsServer("114.114.114.114");
        builder.addDnsServer("8.8.8.8");
        LOCAL_IP = CommonMethods.ipStringToInt("10.0.0.2");

        // Also routes the /16 network of PZKey.FAKE_NETWORK_IP through the tunnel.
        builder.addRoute(CommonMethods.ipIntToString(PZKey.FAKE_NETWORK_IP), 16);

        configureSystemDNSRoutes(builder); // 시스템 DNS 경로 추가

        // Proxy setup
        if (AppProxyManager.isLollipopOrAbove) {
            // With no selected apps, no allowed application is added, and Android then sends every
            // app through the VPN. Once any app is allowed, only allowed apps use it, so this app
            // is added as well.
            if (AppProxyManager.instance(this).proxyAppInfo.isEmpty()) {
                PZLogger.info("Proxy All Apps: All applications will be proxied.");
            } else {
                try {
                    builder.addAllowedApplication("com.calrito.laddervpn");
                    PZLogger.debug("Added self to VPN proxy.");
                } catch (Exception e) {
                    PZLogger.error("Failed to add self to VPN proxy: %s", e.getMessage());
                }
                PZLogger.info("Proxying selected apps. Total: %d", AppProxyManager.instance(this).proxyAppInfo.size());
                for (AppInfo info : AppProxyManager.instance(this).proxyAppInfo) {
                    try {
                        // A package that cannot be added, for example because it is not installed,
                        // is logged and skipped so the remaining apps still get added.
                        builder.addAllowedApplication(info.getPkgName());
                        PZLogger.debug("Proxy App: %s", info.getAppLabel());
                    } catch (Exception e) {
                        PZLogger.error("Failed to add app to VPN proxy: %s, Error: %s", info.getAppLabel(), e.getMessage());
                    }
                }
            }
        } else {
            PZLogger.warn("No Pre-App proxy due to low Android version.");
        }

        // Set configuration intent for VPN settings
        Intent configureIntent = new Intent(this, PZSplashActivity.class);
        // Opens the splash activity when the user picks this VPN in system settings;
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        builder.setConfigureIntent(PendingIntent.getActivity(
                this, 0, configureIntent, PendingIntent.FLAG_IMMUTABLE));

        // establish returns null when the app holds no VPN permission; the state then stays
        // unchanged rather than becoming RUNNING.
        ParcelFileDescriptor pfdDescriptor = builder.establish();
        PZLogger.info("VPN interface established.");
        if (pfdDescriptor != null) changeState(PZKey.VPNStatus.RUNNING);
        return pfdDescriptor;
    }

    /**
     * Reads net.dns1 to net.dns4 through the hidden android.os.SystemProperties.get by reflection
     * and adds a host route for each distinct non-empty server. Any exception ends the scan, and
     * routes already added are kept.
     */
    public void configureSystemDNSRoutes(Builder builder) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);

            // List to track already added DNS routes
            List<String> addedDnsServers = new ArrayList<>();
            String[] dnsKeys = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};

            for (String key : dnsKeys) {
                String dnsServer = (String) getMethod.invoke(null, key);
                if (isValidDNSAddress(dnsServer, addedDnsServers)) {
                    addedDnsServers.add(dnsServer);
                    builder.addRoute(dnsServer, isIPv4Address(dnsServer) ? 32 : 128);
                    PZLogger.debug("Added DNS Route: %s (%s)", dnsServer, key);
                }
            }
        } catch (Exception e) {
            PZLogger.error("Failed to configure DNS routes: %s", e.getMessage());
        }
    }

    private boolean isValidDNSAddress(String dnsAddress, List<String> addedDnsServers) {
        return dnsAddress != null && !dnsAddress.isEmpty() && !addedDnsServers.contains(dnsAddress);
    }

    private boolean isIPv4Address(String dnsAddress) {
        // Only the shape is checked: four dot-separated digit runs, with no 0–255 range check.
        return dnsAddress.matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
    }


    /**
     * Closes the interface and cancels the alarm, then reports STOPPED and drops the output stream
     * reference. Safe to call when nothing is open, and the thread running the packet loop closes
     * its own streams separately.
     */
    public synchronized void disconnectVPN() {
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;

                PZLogger.info("VPN interface closed.");
            }

            serviceCheckStop();

            changeState(PZKey.VPNStatus.STOPPED);

            vpnOutputStream = null;
            PZLogger.info("VPN disconnected successfully.");
        } catch (Exception e) {
            PZLogger.error("Error during VPN disconnection: %s", e.getMessage());
        }
    }

    // endregion

    // region Proxy Initialization

    private void initializeProxies() throws IOException {
        // The TCP proxy starts first; if the DNS proxy then fails with an IOException, the running
        // TCP proxy is stopped by dispose in run's finally block.
        tcpProxyServer = new PZTCPProxyServer(0);
        tcpProxyServer.start();
        PZLogger.info("TCP proxy server started.");

        dnsProxyServer = new PZDNSProxyServer();
        dnsProxyServer.start();
        PZLogger.info("DNS proxy server started.");
    }

    // endregion

    // region DataBinding Methods

    public void setCallback(LadderVPNServiceCallback callback) {
        this.callback = callback;
    }

    // endregion

    // region 주기적으로 상태체크하기

    private PendingIntent getVPNCheckPendingIntent() {
        // Every call builds an equal intent with the same request code, so the PendingIntent used
        // by cancel matches the one given to set.
        Intent intent = new Intent(this, PZDataReceiver.class);
        intent.setAction("com.calrito.laddervpn.notify.vpncheck");
        return PendingIntent.getBroadcast(this, REQUEST_CODE_VPNCHECK, intent, PendingIntent.FLAG_IMMUTABLE);
    }


    private void serviceCheckStart() {
        PZLogger.info("LadderVPNService serviceCheckStart called at: " + new Date().toString());

        // The current time is treated as seconds: for example, 1000 gives a trigger time of 1600,
        // passed to the alarm as 1,600,000 ms of wall clock.
        long currentTime = LadderDataMgr.getCurrentTime();


        long triggerAtMillis = currentTime + VPN_CHECK_INTERVAL_SECONDS;
        PendingIntent pendingIntent = getVPNCheckPendingIntent();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // This is a one-shot alarm; a new alarm is armed only when this method runs again,
            // such as from the vpncheck action in onStartCommand.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis * 1000, pendingIntent);
        }

        // 사용자가 유료 이용자인 경우
        UserDto user = LadderDataMgr.getCurrentUser();
        if (user != null && user.getUserplan() != null) {
            Long endTime = user.getUserplan().getEnd_time();
            PZLogger.info("LadderVPNService Checking user subscription. EndTime=" + endTime + ", CurrentTime=" + currentTime);

            // 만료 체크 및 서비스 중지
            if (currentTime > endTime) {
                PZLogger.info("User subscription expired. Stopping service...");
                disconnectVPN();
            }
        }
    }

    private void serviceCheckStop() {
        PZLogger.info("serviceCheckStop called.");

        PendingIntent pendingIntent = getVPNCheckPendingIntent();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    // endregion

    // region VPN Packet Processing

    private void startVPNLoop() {
        // Both streams below wrap the interface's single file descriptor: one reads packets from
        // apps and the other writes rewritten packets back.
        vpnInterface = establishVPN();

        try (FileOutputStream out = new FileOutputStream(vpnInterface.getFileDescriptor());
             FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor())) {

            vpnOutputStream = out;
            int size = 0;

            while (size != -1 && IsRunning) {
                try {
                    // When a proxy has stopped, the input is closed and the IllegalStateException
                    // is caught by the generic catch below. The loop then reads again from the
                    // closed stream, gets an IOException, and breaks out, which ends the VPN.
                    while ((size = in.read(packetBuffer)) > 0 && IsRunning) {
                        // Check for proxy server status
                        if (dnsProxyServer.isStopped() || tcpProxyServer.isStopped()) {
                            in.close();
                            PZLogger.error("One of the proxy servers has stopped. Stopping VPN...");
                            throw new IllegalStateException("LocalServer stopped.");
                        }

                        processPacket(ipHeader, size);
                    }
                } catch (IOException e) {
                    PZLogger.error("Error reading VPN data: %s", e.getMessage());
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    // Any non-IO failure while handling one packet is logged and the loop goes on
                    // with the next read, so one bad packet does not stop the VPN.
                    PZLogger.error("Error processing IP packet: %s", e.getMessage());
                    e.printStackTrace();
                }

                // Waits 5 ms after a read that returned data and 20 ms otherwise; an interrupt
                // here leaves through the outer catch to the cleanup in finally.
                Thread.sleep((size > 0) ? 5 : 20); // Adjust thread sleep time based on throughput
            }

        } catch (IOException e) {
            PZLogger.error("Failed to initialize VPN interface streams: %s", e.getMessage());
        } catch (Exception e) {
            PZLogger.error("Unexpected error in VPN service: %s", e.getMessage());
        } finally {
            // Ensure cleanup
            try {
                disconnectVPN();
                PZLogger.info("VPN disconnected and resources released.");
            } catch (Exception e) {
                PZLogger.error("Error during VPN cleanup: %s", e.getMessage());
            }
        }
    }

    private void processPacket(IPHeader ip, int size) throws IOException {
        // Dispatches on the IP protocol byte: 6 is TCP and 17 is UDP.
        switch (ip.getProtocol()) {
            case 6: // TCP
                handleTCPPacket(ip, size);
                break;
            case 17: // UDP
                handleUDPPacket(ip);
                break;
            default:
                // Other protocols are logged with the protocol as an unsigned number and written
                // back to the interface unchanged apart from a recomputed IP checksum.
                String unsupportedProtocol = String.valueOf(Byte.toUnsignedInt(ip.getProtocol()));
                PZLogger.warn("Unsupported protocol: %s (source: %s, destination: %s)",
                        unsupportedProtocol,
                        CommonMethods.ipIntToString(ip.getSourceIP()),
                        CommonMethods.ipIntToString(ip.getDestinationIP()));
                CommonMethods.ComputeIPChecksum(ip);
                vpnOutputStream.write(ip.m_Data, ip.m_Offset, ip.getTotalLength());
                break;
        }
    }



    private void handleTCPPacket(IPHeader ip, int size) throws IOException {
        // The TCP header starts after the real IP header, for example at 24 when the IP header
        // carries 4 option bytes.
        tcpHeader.m_Offset = ip.getHeaderLength();

        if (ip.getSourceIP() == LOCAL_IP) {
            if (tcpHeader.getSourcePort() == tcpProxyServer.getPort()) {
                NatSession session = NatSessionManager.getSession(tcpHeader.getDestinationPort());
                if (session != null) {
                    ip.setSourceIP(ip.getDestinationIP());
                    tcpHeader.setSourcePort(session.RemotePort);
                    ip.setDestinationIP(LOCAL_IP);

                    CommonMethods.ComputeTCPChecksum(ip, tcpHeader);
                    vpnOutputStream.write(ip.m_Data, ip.m_Offset, size);
                    receivedBytes += size;
                } else {
                    // Replies with no matching session are dropped and only logged.
                    PZLogger.debug("processTCPPacket write2TUN NoSession: %s %s\n", ip.toString(), tcpHeader.toString());
                }
            } else if(tcpHeader.getDestinationPort() == 853){
                // DNS over TLS is dropped
                return;
            } else {
                // Outbound traffic is keyed by the app's source port. A missing session, or one
                // whose stored destination differs because the port was reused, is replaced with a
                // fresh session for this destination.
                short sessionKey = tcpHeader.getSourcePort();
                NatSession session = NatSessionManager.getSession(sessionKey);
                if (session == null || session.RemoteIP != ip.getDestinationIP() || session.RemotePort != tcpHeader.getDestinationPort()) {
                    session = NatSessionManager.createSession(sessionKey, ip.getDestinationIP(), tcpHeader.getDestinationPort());
                }

                session.LastNanoTime = System.nanoTime();
                session.PacketSent++;

                int tcpDataSize = tcpHeader.getDataSize(ip);
                // The second packet of a session is not forwarded when it carries no payload.
                if (session.PacketSent == 2 && tcpDataSize == 0) {
                    return;
                }

                // Host parsing is tried once: on the third packet, while nothing has been sent yet
                // and the payload is more than 10 bytes.
                if (session.BytesSent == 0 && session.PacketSent == 3 && tcpDataSize > 10) {
                    int dataOffset = tcpHeader.m_Offset + tcpHeader.getHeaderLength();
                    String host = HttpHostHeaderParser.parseHost(tcpHeader.m_Data, dataOffset, tcpDataSize);
                    if (host != null) {
                        session.RemoteHost = host;
                    } else {
                        PZLogger.debug("No host name found: %s", session.RemoteHost);
                    }
                }

                // Hosts the rule manager rejects are dropped without reaching the proxy.
                if (session.RemoteHost != null && RuleManager.getInstance().isReject(session.RemoteHost)) {
                    PZLogger.debug("Domain is reject: %s", session.RemoteHost);
                    return;
                }

                ip.setSourceIP(ip.getDestinationIP());
                ip.setDestinationIP(LOCAL_IP);
                tcpHeader.setDestinationPort(tcpProxyServer.getPort());

                CommonMethods.ComputeTCPChecksum(ip, tcpHeader);
                vpnOutputStream.write(ip.m_Data, ip.m_Offset, size);

                session.BytesSent += tcpDataSize;
                sentBytes += size;
            }
        } else {
            // Packets whose source is not the tunnel address are written back with only the TCP
            // checksum recomputed.
            PZLogger.debug("handleTCPPacket nonLocal source=%s:%d destination=%s:%d",
                    CommonMethods.ipIntToString(ip.getSourceIP()),
                    tcpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ip.getDestinationIP()),
                    tcpHeader.getDestinationPort() & 0xFFFF);
            CommonMethods.ComputeTCPChecksum(ip, tcpHeader);
            vpnOutputStream.write(ip.m_Data, ip.m_Offset, size);
        }
    }


    /**
     * An alternative TCP path: it drops port 853 and passes the whole packet buffer from the
     * device address to a tunnel looked up by the source and destination address-and-port pair.
     */
    private void processTCPPacket(IPHeader ip, int size) throws IOException {
        tcpHeader.m_Offset = ip.getHeaderLength();

        // destination port 가 853 이면 프로세스 종료
        if (tcpHeader.getDestinationPort() == 853) {
            return;
        }

        if (ip.getSourceIP() == LOCAL_IP) {
            PZTunnelManager tm = PZTunnelManager.getInstance();
            tm.getTunnel(
                            ip.getSourceIP(),
                            tcpHeader.getSourcePort(),
                            ip.getDestinationIP(),
                            tcpHeader.getDestinationPort())
                    .receiveClientData(packetBuffer, size);
        }
    }


    private void handleUDPPacket(IPHeader ip) {
        udpHeader.m_Offset = ip.getHeaderLength();

        // Forward DNS packet to the DNS proxy if it's a DNS request.
        if (ip.getSourceIP() == LOCAL_IP && udpHeader.getDestinationPort() == 53) {
            // clear resets the slice to its full range before the limit is set. The limit is the
            // IP payload minus the 8-byte UDP header; for example, 60 total with a 20-byte IP
            // header gives 40, so the DNS message is 32 bytes.
            dnsBuffer.clear();
            dnsBuffer.limit(ip.getDataLength() - 8); // Set limit to remaining packet data size
            DnsPacket dnsPacket = DnsPacket.FromBytes(dnsBuffer);
            // Queries that fail to parse or have no question are dropped without a reply.
            if (dnsPacket != null && dnsPacket.Header.QuestionCount > 0) {
                // Check if DNS data is valid
                dnsProxyServer.onDnsRequestReceived(ip, udpHeader, dnsPacket);
            }
        } else {
            // Handle non-DNS UDP packets
            PZLogger.debug("handleUDPPacket Non-DNS UDP packet: source=%s:%d, destination=%s:%d",
                    CommonMethods.ipIntToString(ip.getSourceIP()),
                    udpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ip.getDestinationIP()),
                    udpHeader.getDestinationPort() & 0xFFFF);

            // Non-DNS UDP, and port 53 traffic not sent from the tunnel address, is written back
            // with only the UDP checksum recomputed.
            sendUDPPacket(ip, udpHeader);
        }
    }

    // endregion

    // region Packet Management

    public void sendUDPPacket(IPHeader ip, UDPHeader udp) {
        // Write errors are logged and not rethrown, so a failed send does not stop the caller. The
        // length comes from the IP header's total length, not from the size that was read.
        try {
            CommonMethods.ComputeUDPChecksum(ip, udp);
            vpnOutputStream.write(ip.m_Data, ip.m_Offset, ip.getTotalLength());
        } catch (IOException e) {
            PZLogger.error("Error sendUDP Packet source %s:%d destination %s:%d exception %s",
                    CommonMethods.ipIntToString(ip.getSourceIP()),
                    udp.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ip.getDestinationIP()),
                    udp.getDestinationPort() & 0xFFFF,
                    e);
        }
    }

    /**
     * No checksum is computed here, so the caller must pass a packet whose checksums are already
     * correct. The logged payload size is the IP data length minus the TCP header length.
     */
    public void sendTCPPacket(IPHeader ip, TCPHeader tcp) {
        try {
            PZLogger.debug("sendTCPBackToTUN source=%s:%d destination=%s:%d TCP=%s size=%d",
                    CommonMethods.ipIntToString(ip.getSourceIP()),
                    tcp.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ip.getDestinationIP()),
                    tcp.getDestinationPort() & 0xFFFF,
                    tcp,
                    (ip.getDataLength() - tcp.getHeaderLength()));

            vpnOutputStream.write(ip.m_Data, ip.m_Offset, ip.getTotalLength());
        } catch (IOException e) {
            PZLogger.error("Error sendTCPBackToTUN Packet source %s:%d destination %s:%d exception %s",
                    CommonMethods.ipIntToString(ip.getSourceIP()),
                    tcp.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ip.getDestinationIP()),
                    tcp.getDestinationPort() & 0xFFFF,
                    e);
            e.printStackTrace();
        }
    }

    public boolean isDuplicatePacket() {
        String connectionKey = CommonMethods.ipIntToString(ipHeader.getSourceIP()) + ":" +
                "SYN->" +
                CommonMethods.ipIntToString(ipHeader.getDestinationIP()) + ":" +
                (tcpHeader.getDestinationPort() & 0xFFFF);
        // SYN flag
        if ((tcpHeader.getFlags() & 2) == 2) {
            if (processedConnections.contains(connectionKey)) {
                return true;
            } else {
                processedConnections.add(connectionKey);
            }
        }
        return false;
    }

    // endregion

    public class LocalBinder extends Binder {
        /**
         * Gives clients bound with the app's own action direct access to this running service, for
         * example to call setCallback.
         */
        public LadderVPNService getService() {
            return LadderVPNService.this;
        }
    }


}
