/*
 * Keeps one PZTunnel per flow identifier in a concurrent map, creating it on first lookup and
 * refreshing its activity time on every lookup. A single-thread scheduler closes and drops tunnels
 * idle for more than two minutes, while run loops over a shared Selector and hands each ready key
 * to its attached tunnel's read, write or connect handler. start and stop open and close that
 * selector; shutdown closes the tunnels and the scheduler.
 */
package com.calrito.laddervpn.core.tunnel.learn;

import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.core.tunnel.Tunnel;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PZTunnelManager implements Runnable {
    /**
     * 2 * 60 * 1000 = 120000 ms is both the idle limit and the delay between cleanup runs, the
     * first one included.
     */
    private static final long EXPIRATION_TIME_MS = 2 * 60 * 1000;
    private static PZTunnelManager instance;

    private final ConcurrentHashMap<Long, PZTunnel> activeConnections = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cleaner = Executors.newScheduledThreadPool(1);
    private Selector selector;
    private boolean stopped;

    private PZTunnelManager() throws IOException {
        selector = Selector.open();
        this.stopped = false;

        cleaner.scheduleWithFixedDelay(this::cleanupExpiredTunnels, EXPIRATION_TIME_MS, EXPIRATION_TIME_MS, TimeUnit.MILLISECONDS);
    }

    private void cleanupExpiredTunnels() {
        long now = System.currentTimeMillis();
        // Removing while iterating a ConcurrentHashMap view does not throw; remove returns null
        // when another path took the entry first, so only the caller whose remove succeeds closes
        // it.
        activeConnections.entrySet().forEach(entry -> {
            if (now - entry.getValue().getLastActiveTime() > EXPIRATION_TIME_MS) {
                PZTunnel expiredTunnel = activeConnections.remove(entry.getKey());
                if (expiredTunnel != null) {
                    expiredTunnel.close();
                }
            }
        });
    }

    public static void runCleanup(PZTunnelManager manager) {
        manager.cleanupExpiredTunnels();
    }

    /**
     * Closes the tunnel only; its map entry stays until expiry or removeTunnel.
     */
    public static void closeTunnel(Long id, PZTunnel tunnel) {
        tunnel.close();
    }

    private void closeSelector() {
        if (this.selector != null) {
            try {
                this.selector.close();
            } catch (IOException e) {
                PZLogger.error("Failed to close selector", e);
            } finally {
                // Cleared even if close fails, so start opens a fresh selector.
                this.selector = null;
            }
        }
    }


    /**
     * Lazy and synchronized; if Selector.open fails the instance stays null and the next call
     * tries again.
     */
    public static synchronized PZTunnelManager getInstance() throws IOException {
        if (instance == null) {
            instance = new PZTunnelManager();
        }
        return instance;
    }

    private void handleKey(SelectionKey key) throws IOException {
        // Readiness is checked in this order, so a key that is both readable and writable is only
        // read in this pass.
        if (key.isReadable()) {
            PZTunnel pzTunnel = (PZTunnel) key.attachment();
            pzTunnel.handleRead(key);
        } else if (key.isWritable()) {
            PZTunnel pzTunnel = (PZTunnel) key.attachment();
            pzTunnel.handleWrite(key);
        } else if (key.isConnectable()) {
            PZTunnel pzTunnel = (PZTunnel) key.attachment();
            pzTunnel.handleConnect(key);
        } else if (key.isAcceptable()) {
            // accept events are not handled
        }
    }

    private void processSelectedKeys() {
        Set<SelectionKey> selectedKeys = this.selector.selectedKeys();
        Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

        while (keyIterator.hasNext()) {
            SelectionKey key = keyIterator.next();
            // The selector never removes keys from its selected set itself; without this the same
            // key would be handled again after the next select.
            keyIterator.remove();
            try {
                if (key.isValid()) {
                    handleKey(key);
                }
            } catch (Exception e) {
                // One key's failure is logged and the loop goes on with the other keys.
                PZLogger.error("Exception while processing selection key",e.getMessage());
                if (key.attachment() instanceof Tunnel) {
                    ((Tunnel) key.attachment()).dispose();
                }
            }
        }
    }

    public PZTunnel getTunnel(int sourceIP, int sourcePort, int destinationIP, int destinationPort) {

        long uniqueIdentifier = PZTunnel.generateUniqueIdentifier(sourceIP, sourcePort, destinationIP, destinationPort);
        // computeIfAbsent builds the tunnel at most once per identifier even under concurrent
        // calls; if the constructor throws, nothing is stored.
        PZTunnel tunnel = activeConnections.computeIfAbsent(uniqueIdentifier, id -> new PZTunnel(sourceIP, sourcePort, destinationIP, destinationPort, this.selector));
        tunnel.refresh();
        return tunnel;
    }

    public void removeTunnel(int sourceIP, int sourcePort, int destinationIP, int destinationPort) {
        long uniqueIdentifier = PZTunnel.generateUniqueIdentifier(sourceIP, sourcePort, destinationIP, destinationPort);
        PZTunnel tunnel = activeConnections.remove(uniqueIdentifier);
        if (tunnel != null) {
            tunnel.close();
        }
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                // The 500 ms timeout lets the loop see stopped within about that time even with no
                // traffic.
                int readyChannels = selector.select(500);
                if (readyChannels == 0)  {
                    continue;
                }
                processSelectedKeys();
            }
        } catch (Exception e) {
            // Any exception reaching here, such as from a selector closed by stop, ends the loop;
            // run must be started again.
            PZLogger.error("Exception in PZTunnelManager run loop watching selector",e.getMessage());
        }
    }

    public void shutdown() {
        cleaner.shutdown();
        // Closes the tunnels and the cleaner but not the selector loop; that is stop's job.
        activeConnections.forEach((k, v) -> v.close());
        activeConnections.clear();
    }


    /**
     * 启动管理器
     */
    public void start() throws IOException {
        // Resets the flag and reopens a selector closed by stop; it does not start run, which the
        // caller must execute on a thread.
        this.stopped = false;
        if (this.selector == null) {
            this.selector = Selector.open();
        }
        PZLogger.info("PZTunnelManager started.");
    }

    /**
     * 关闭管理器
     */
    public void stop() {
        this.stopped = true;
        closeSelector();
        
        PZLogger.info("PZTunnelManager has stopped.");

    }

}
