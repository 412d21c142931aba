package com.calrito.laddervpn.core.tunnel.ss.crypt;

/**
 * A shadowsocks stream cipher for one connection: encrypt puts its IV before the first output,
 * decrypt takes the peer's IV from the first input.
 */
public interface ICrypt {

    byte[] getKeyByte();

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
