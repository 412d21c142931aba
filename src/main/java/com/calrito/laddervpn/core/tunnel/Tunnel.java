package com.calrito.laddervpn.core.tunnel;

import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.log.PZLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * One side of a relayed connection: a non-blocking channel on the proxy's selector, linked to
 * its brother (the accepted app socket and the remote connection). Bytes read on one side pass
 * afterReceived here and beforeSend on the brother, then go out on the brother's channel. A write
 * that does not finish keeps its rest and pauses the reading side until the rest is sent.
 */
public abstract class Tunnel {
    /**
     * Tunnels created and not yet disposed.
     */
    public static long SessionCount;

    private static final int READ_SIZE = 8192;
    /**
     * Room left above a read for what beforeSend adds (address header, IV, framing).
     */
    private static final int HEADROOM = 2048;

    protected InetSocketAddress destAddress;
    /**
     * Received bytes that did not yet form a whole unit for afterReceived; the next read is
     * appended to them.
     */
    protected ByteBuffer readRemainBuffer = ByteBuffer.allocate(0);

    private final SocketChannel innerChannel;
    private final InetSocketAddress serverEP;
    private Selector selector;
    private Tunnel brotherTunnel;
    private ByteBuffer sendRemainBuffer;
    private boolean disposed;

    /**
     * A tunnel that will connect to serverAddress: the destination itself, or the proxy server.
     */
    public Tunnel(InetSocketAddress serverAddress, Selector selector) throws IOException {
        this.innerChannel = SocketChannel.open();
        this.innerChannel.configureBlocking(false);
        this.serverEP = serverAddress;
        this.selector = selector;
        SessionCount++;
    }

    /**
     * A tunnel over an already connected channel, e.g. the app's socket accepted by the proxy.
     */
    public Tunnel(SocketChannel innerChannel, Selector selector) throws IOException {
        this.innerChannel = innerChannel;
        this.innerChannel.configureBlocking(false);
        this.serverEP = null;
        this.selector = selector;
        SessionCount++;
    }

    /**
     * Connected: the subclass sends its handshake (buffer is free to use) and starts receiving.
     */
    protected abstract void onConnected(ByteBuffer buffer) throws IOException;

    /**
     * Turns the bytes read on this channel into what the brother sends on.
     */
    protected abstract void afterReceived(ByteBuffer buffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException;

    /**
     * Turns the bytes to send into what goes out on this channel.
     */
    protected abstract void beforeSend(ByteBuffer buffer) throws InvalidKeyException, NoSuchAlgorithmException;

    /**
     * Whether received bytes may be passed on to the brother.
     */
    protected abstract boolean isTunnelEstablished();

    protected abstract void onDispose();

    public void setBrotherTunnel(Tunnel brotherTunnel) {
        this.brotherTunnel = brotherTunnel;
    }

    public SocketChannel getInnerChannel() {
        return innerChannel;
    }

    /**
     * The app's local port, as the peer port of the brother's channel (the NAT session key).
     */
    protected short getBrotherPort() {
        return brotherTunnel == null ? 0 : (short) brotherTunnel.innerChannel.socket().getPort();
    }

    /**
     * Connects to the server address, outside the VPN, on behalf of destAddress.
     */
    public void connect(InetSocketAddress destAddress) throws IOException {
        if (LadderVPNService.Instance != null && !LadderVPNService.Instance.protect(innerChannel.socket())) {
            throw new IOException("VPN protect socket failed.");
        }
        this.destAddress = destAddress;
        innerChannel.register(selector, SelectionKey.OP_CONNECT, this);
        if (innerChannel.connect(serverEP)) {
            // connected at once (e.g. on loopback): no connect event will come
            onConnectable();
        }
    }

    /**
     * Finishes the connect. When a direct connection fails, this tunnel is dropped and the app's
     * side is returned, so that the proxy server can send it through the proxy instead.
     */
    public Tunnel onConnectable() {
        try {
            if (innerChannel.finishConnect()) {
                updateOps(0, SelectionKey.OP_CONNECT);
                onConnected(ByteBuffer.allocate(READ_SIZE + HEADROOM));
            }
            return null;
        } catch (Exception e) {
            PZLogger.error("Tunnel connect to %s failed: %s", destAddress, e.getMessage());
            Tunnel brother = brotherTunnel;
            if (brother != null && destAddress != null && !destAddress.isUnresolved()) {
                brotherTunnel = null;
                brother.brotherTunnel = null;
                dispose();
                return brother;
            }
            dispose();
            return null;
        }
    }

    public void onReadable(SelectionKey key) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(readRemainBuffer.remaining() + READ_SIZE + HEADROOM);
            buffer.put(readRemainBuffer.duplicate());
            buffer.limit(buffer.position() + READ_SIZE);
            int bytesRead = innerChannel.read(buffer);
            if (bytesRead > 0) {
                readRemainBuffer.position(readRemainBuffer.limit());
                buffer.flip();
                afterReceived(buffer);
                if (isTunnelEstablished() && buffer.hasRemaining()) {
                    brotherTunnel.beforeSend(buffer);
                    if (!brotherTunnel.write(buffer, true)) {
                        updateOps(0, SelectionKey.OP_READ);
                    }
                }
            } else if (bytesRead < 0) {
                dispose();
            }
        } catch (Exception e) {
            PZLogger.error("Tunnel %s read failed: %s", destAddress, e.getMessage());
            dispose();
        }
    }

    /**
     * Sends the rest of an earlier write; once it is out, this side reads again and so does the
     * brother if it had started.
     */
    public void onWritable(SelectionKey key) {
        try {
            ByteBuffer pending = sendRemainBuffer;
            sendRemainBuffer = null;
            if (pending == null || write(pending, true)) {
                updateOps(0, SelectionKey.OP_WRITE);
                beginReceive();
                if (brotherTunnel != null && brotherTunnel.innerChannel.keyFor(selector) != null) {
                    brotherTunnel.beginReceive();
                }
            }
        } catch (Exception e) {
            PZLogger.error("Tunnel %s write failed: %s", destAddress, e.getMessage());
            dispose();
        }
    }

    /**
     * Writes what the channel takes now. The rest is kept when copyRemainData is set (the buffer is
     * then used up) and sent once the channel is writable; false means not all is out yet.
     */
    protected boolean write(ByteBuffer buffer, boolean copyRemainData) throws IOException {
        if (sendRemainBuffer == null) {
            while (buffer.hasRemaining() && innerChannel.write(buffer) > 0) {
                // keep writing while the channel takes bytes
            }
            if (!buffer.hasRemaining()) {
                return true;
            }
        }
        if (copyRemainData) {
            int pending = sendRemainBuffer == null ? 0 : sendRemainBuffer.remaining();
            ByteBuffer remain = ByteBuffer.allocate(pending + buffer.remaining());
            if (sendRemainBuffer != null) {
                remain.put(sendRemainBuffer);
            }
            remain.put(buffer);
            remain.flip();
            sendRemainBuffer = remain;
            updateOps(SelectionKey.OP_WRITE, 0);
        }
        return false;
    }

    protected void beginReceive() throws IOException {
        updateOps(SelectionKey.OP_READ, 0);
    }

    protected void beginReceiveBrother() throws IOException {
        if (brotherTunnel != null) {
            brotherTunnel.beginReceive();
        }
    }

    private void updateOps(int add, int remove) throws IOException {
        SelectionKey key = innerChannel.keyFor(selector);
        if (key == null) {
            innerChannel.register(selector, add, this);
        } else {
            key.interestOps((key.interestOps() | add) & ~remove);
        }
    }

    /**
     * Closes this side and its brother.
     */
    public void dispose() {
        dispose(true);
    }

    private void dispose(boolean disposeBrother) {
        if (disposed) {
            return;
        }
        disposed = true;
        try {
            innerChannel.close();
        } catch (Exception e) {
            PZLogger.error("Tunnel close failed: %s", e.getMessage());
        }
        if (brotherTunnel != null && disposeBrother) {
            brotherTunnel.dispose(false);
        }
        brotherTunnel = null;
        sendRemainBuffer = null;
        selector = null;
        SessionCount--;
        onDispose();
    }
}
