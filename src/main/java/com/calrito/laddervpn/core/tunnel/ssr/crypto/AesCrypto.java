/*
 * Declares protected decryption and encryption IV fields that subclasses fill in.
 */
package com.calrito.laddervpn.core.tunnel.ssr.crypto;

public class AesCrypto {
    protected byte[] _decryptIV;
    protected byte[] _encryptIV;
}
