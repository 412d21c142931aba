/*
 * Protocol step that changes no data, and it keeps no state from the processor or parameter.
 */
package com.calrito.laddervpn.core.tunnel.ssr.crypto.protocol;

import com.calrito.laddervpn.core.tunnel.ssr.crypto.CryptoStreamProcessor;

import java.nio.ByteBuffer;

public class OriginProtocolObfuscater extends ProtocolObfuscater{
    public OriginProtocolObfuscater(CryptoStreamProcessor processor, String param) {

    }

    @Override
    public void input(ByteBuffer plain) {

    }

    /**
     * Like input, returns with the buffer's bytes, position and limit untouched.
     */
    @Override
    public void output(ByteBuffer enc) {

    }
}
