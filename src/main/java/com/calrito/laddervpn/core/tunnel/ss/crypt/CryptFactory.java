package com.calrito.laddervpn.core.tunnel.ss.crypt;

import com.calrito.laddervpn.core.tunnel.ssr.crypto.CryptoStreamProcessor;
import com.calrito.laddervpn.core.tunnel.ssr.crypto.CryptoStreamProcessor.CryptoAlgorithm;

import java.util.Locale;

public class CryptFactory {

    /**
     * A cipher over CryptoStreamProcessor for a method name such as "aes-256-cfb" (the names of
     * its CryptoAlgorithm, dashes for underscores). The key is derived from the password as
     * shadowsocks does (EVP_BytesToKey with MD5). An unknown method throws IllegalArgumentException.
     */
    public static ICrypt get(String method, String password) {
        final CryptoAlgorithm algorithm = CryptoAlgorithm.valueOf(method.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        final byte[] key = CryptoStreamProcessor.CryptoHelper.getKey(password, algorithm);
        final CryptoStreamProcessor processor = new CryptoStreamProcessor(key, algorithm);
        return new ICrypt() {
            @Override
            public byte[] getKeyByte() {
                return key;
            }

            @Override
            public byte[] encrypt(byte[] data) {
                return processor.output(data);
            }

            @Override
            public byte[] decrypt(byte[] data) {
                return processor.input(data);
            }
        };
    }
}
