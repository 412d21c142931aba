/*
 * Runs a local TCP listener on one NIO selector, driven by a single thread that start creates.
 * Each accepted app connection is wrapped as a Tunnel, and its NAT session is found by the
 * connection's source port. RuleManager then picks a direct or a proxied destination, and a remote
 * Tunnel is created, paired with the app's Tunnel and connected. Later readiness events go to the
 * Tunnel attached to each key. The constructor binds before start is called, and stop, reached by
 * a caller or by the finally block in run, closes the selector and the listener.
 */
package com.calrito.laddervpn.core.proxy;

import com.calrito.laddervpn.core.ipstack.header.CommonMethods;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.core.pac.RuleManager;
import com.calrito.laddervpn.core.tunnel.Tunnel;
import com.calrito.laddervpn.core.tunnel.TunnelFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Local Services, used for proxying network traffic for Android apps.
 *
 */
public class PZTCPProxyServer implements Runnable {

    /**
     * Loop flag: run checks it before each select, and stop sets it.
     */
    private boolean stopped;
    private Selector selector;
    private ServerSocketChannel serverSocketChannel;
    private Thread serverThread;
    /**
     * Bound port as a signed short; read it with & 0xFFFF, e.g. port 50000 is stored as -15536.
     */
    private short port;

    /**
     * Binds and registers at once, so a bind failure surfaces here as IOException; passing 0 lets
     * the system choose a free port, which getPort then reports.
     */
    public PZTCPProxyServer(int port) throws IOException {
        stopped = false;
        initializeServer(port);
    }

    public short getPort() {
        return port;
    }

    public boolean isStopped() {
        return stopped;
    }

    private void initializeServer(int port) throws IOException {
        selector = Selector.open();
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.configureBlocking(false);
        serverSocketChannel.socket().bind(new InetSocketAddress(port));
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        // Reads the port back from the socket rather than the argument, so an ephemeral bind
        // records the real number.
        this.port = (short) serverSocketChannel.socket().getLocalPort();
        stopped = false;
        PZLogger.info("PZTCPProxyServer is listening on port: " + (this.port & 0xFFFF));
    }

    /**
     * Call once after construction; the new thread runs this object's run loop.
     */
    public void start() {
        serverThread = new Thread(this, "PZTCPProxyServerThread");
        serverThread.start();
    }

    /**
     * Can be reached twice, from a caller and from the finally block in run; the null checks in
     * the close helpers make the second call only log.
     */
    public void stop() {
        stopped = true;
        closeSelector();
        closeServerSocketChannel();
        PZLogger.info("PZTCPProxyServer has stopped.");
    }

    @Override
    public void run() {
        try {
            // Blocks until some key is ready, then handles every selected key; an exception
            // escaping here ends the loop and the finally block shuts the server down.
            while (!stopped) {
                selector.select();
                processSelectedKeys();
            }
        } catch (Exception e) {
            PZLogger.error("Exception in PZTCPProxyServer run loop", e);
        } finally {
            PZLogger.error("PZTCPProxyServer run finally");
            stop();
        }
    }


    private void processSelectedKeys() {
        Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();

        while (keyIterator.hasNext()) {
            SelectionKey key = keyIterator.next();
            try {
                // Tunnel keys carry their Tunnel as attachment; the listener key, registered
                // without one, only reaches the accept branch.
                if (key.isValid()) {
                    if (key.isReadable()) {
                        ((Tunnel) key.attachment()).onReadable(key);
                    } else if (key.isWritable()) {
                        ((Tunnel) key.attachment()).onWritable(key);
                    } else if (key.isConnectable()) {
                        // A non-null return, logged as a failed connect, goes back through
                        // createAndLinkRemoteTunnel with isSrcTunnel true, which skips the
                        // needProxy check and forces the proxied destination.
                        Tunnel tunnel = ((Tunnel) key.attachment()).onConnectable();
                        if (tunnel != null) {
                            PZLogger.error("Connect failed,createAndLinkRemoteTunnel");
                            try {
                                createAndLinkRemoteTunnel(tunnel, true);
                            } catch (Exception e) {
                                // The returned tunnel is disposed before rethrowing so it is not
                                // left open; the outer catch logs the error.
                                tunnel.dispose();
                                throw e;
                            }
                        }
                    } else if (key.isAcceptable()) {
                        handleNewConnection(key);
                    }
                }
                // Removing the key from the selected set marks it handled, since select does not
                // clear that set itself.
                keyIterator.remove();
            } catch (Exception e) {
                PZLogger.error("Exception while processing selection key", e);
            }
        }
    }

    /**
     * Accepts one pending app connection and hands it on; on failure, whatever was created so far
     * is closed.
     */
    private void handleNewConnection(SelectionKey key) {
        SocketChannel innerChannel = null;
        Tunnel innerTunnel = null;
        try {
            innerChannel = serverSocketChannel.accept();
            innerTunnel = TunnelFactory.wrap(innerChannel, selector);
            createAndLinkRemoteTunnel(innerTunnel, false);
        } catch (Exception e) {
            e.printStackTrace();
            PZLogger.error("Error: remote socket create failed: %s", e.getMessage());
            // the app's connection (and the remote one, once linked) is closed, not left open
            if (innerTunnel != null) {
                innerTunnel.dispose();
            } else if (innerChannel != null) {
                try {
                    innerChannel.close();
                } catch (IOException ignored) {
                    // nothing more to release
                }
            }
        }
    }

    /**
     * Looks up where the app meant to connect; given an address it builds the remote tunnel, pairs
     * the two and starts the connect, otherwise it disposes the app tunnel because no destination
     * is known.
     */
    private void createAndLinkRemoteTunnel(Tunnel innerTunnel, boolean isSrcTunnel) throws Exception {
        InetSocketAddress destAddress = getDestAddress(innerTunnel.getInnerChannel(), isSrcTunnel);
        if (destAddress != null) {
            Tunnel remoteTunnel = TunnelFactory.createTunnelByConfig(destAddress, selector);
            linkTunnels(innerTunnel, remoteTunnel);
            remoteTunnel.connect(destAddress);
        } else {
            PZLogger.error("Target host for socket (%s:%d) is null.",
                    innerTunnel.getInnerChannel().socket().getInetAddress(),
                    innerTunnel.getInnerChannel().socket().getPort());
            innerTunnel.dispose();
        }
    }

    private InetSocketAddress getDestAddress(SocketChannel localChannel, boolean isSrcTunnel) {
        // 获取本地端口，确保它是 short 类型的值
        short portKey = (short) localChannel.socket().getPort();
        // The key is the peer port of the accepted socket, cast to short, e.g. peer port 40000
        // becomes -25536.
        NatSession session = NatSessionManager.getSession(portKey);

        if (session != null) {
            // 如果不需要代理并且不应该强制使用源地址
            if (!isSrcTunnel && !RuleManager.getInstance().needProxy(session.RemoteHost, session.RemoteIP)) {
                // 使用 NO PROXY 日志
                PZLogger.debug("%d/%d:[noPROXY] %s => %s:%d",
                        NatSessionManager.getSessionCount(),
                        Tunnel.SessionCount,
                        session.RemoteHost,
                        localChannel.socket().getInetAddress(),
                        session.RemotePort & 0xFFFF
                    );
                // Direct: connect to the accepted socket's peer address at the session's port,
                // e.g. a stored -25536 gives port 40000.
                return new InetSocketAddress(localChannel.socket().getInetAddress(), session.RemotePort & 0xFFFF);
            }else {
                PZLogger.debug("%d/%d:[PROXY] %s => %s:%d",
                    NatSessionManager.getSessionCount(),
                    Tunnel.SessionCount,
                    session.RemoteHost,
                    CommonMethods.ipIntToString(session.RemoteIP),
                    session.RemotePort & 0xFFFF
                );
                // Proxy: an unresolved host-name address, so the name itself is handed on with no
                // local lookup; createUnresolved throws if RemoteHost is null.
                return InetSocketAddress.createUnresolved(session.RemoteHost, session.RemotePort & 0xFFFF);
            }
        } else {
            // No session for this port: createAndLinkRemoteTunnel then disposes the app tunnel.
            PZLogger.debug("We lost session for local portkey=%d", portKey & 0xFFFF);
            return null; // 如果会话为空，直接返回 null
        }
    }

    private void linkTunnels(Tunnel tunnel1, Tunnel tunnel2) {
        tunnel2.setBrotherTunnel(tunnel1);
        tunnel1.setBrotherTunnel(tunnel2);
    }

    /**
     * The field is nulled even when close fails, so a second stop skips it.
     */
    private void closeSelector() {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                PZLogger.error("Failed to close selector", e);
            } finally {
                selector = null;
            }
        }
    }

    /**
     * Same pattern as closeSelector, for the listening channel.
     */
    private void closeServerSocketChannel() {
        if (serverSocketChannel != null) {
            try {
                serverSocketChannel.close();
            } catch (IOException e) {
                PZLogger.error("Failed to close server socket channel", e);
            } finally {
                serverSocketChannel = null;
            }
        }
    }

}
