/*
 * Base type whose input and output hooks do nothing unless a subclass overrides them.
 */
package com.calrito.laddervpn.core.tunnel.ssr.crypto.protocol;

import java.nio.ByteBuffer;

public class ProtocolObfuscater {

    public void input(ByteBuffer plain) {

    }

    public void output(ByteBuffer enc) {

    }
}
