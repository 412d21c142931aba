/*
 * Derives cipher keys from a password and makes random IVs, with key and IV sizes looked up by
 * cipher name in the nested enum. The String overloads resolve the name through
 * CryptoAlgorithm.fromString and then delegate to the enum overloads, so an unknown or blank name
 * throws IllegalArgumentException before any hashing. Keys come from chained MD5 digests of the
 * UTF-8 password.
 */
package com.calrito.laddervpn.core.tunnel.ssr.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptoHelper {
    /**
     * Fills an array of the cipher's IV length from a fresh SecureRandom, so chacha20 or salsa20
     * gives 8 bytes and each AES entry gives 16.
     */
    public static byte[] getIV(CryptoAlgorithm algorithm) {
        byte[] ivBytes = new byte[algorithm.getIVLength()];
        SecureRandom random = new SecureRandom();
        random.nextBytes(ivBytes);
        return ivBytes;
    }

    public static byte[] getKey(String password, CryptoAlgorithm algorithm) throws NoSuchAlgorithmException {
        // The buffer covers key plus IV so the digest chain runs long enough for both, though only
        // the key part is returned; for aes-256-cfb that is 32 + 16 = 48 bytes, filled at i = 0,
        // 16 and 32, of which the first 32 are kept.
        byte[] result = new byte[algorithm.getKeyLength() + algorithm.getIVLength()];
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);

        byte[] hash = computeMD5(passwordBytes);
        // Holds the previous digest followed by the password; only its first 16 bytes are
        // overwritten each round, so each next block is MD5(previous digest + password).
        byte[] extendedPasswordHashBytes = new byte[passwordBytes.length + hash.length];
        System.arraycopy(hash, 0, extendedPasswordHashBytes, 0, hash.length);
        System.arraycopy(passwordBytes, 0, extendedPasswordHashBytes, hash.length, passwordBytes.length);

        for (int i = 0; i < result.length; i += hash.length) {
            // Trims the last block when the total is not a multiple of 16, e.g. aes-192-cfb needs
            // 24 + 16 = 40 bytes, copied as 16, 16 and then 8.
            int length = Math.min(result.length - i, hash.length);
            System.arraycopy(hash, 0, result, i, length);
            hash = computeMD5(extendedPasswordHashBytes);
            System.arraycopy(hash, 0, extendedPasswordHashBytes, 0, hash.length);
        }
        byte[] final_result = new byte[algorithm.getKeyLength()];
        System.arraycopy(result, 0, final_result, 0, algorithm.getKeyLength());
        return final_result;
    }

    public static byte[] getIV(String algorithmName) {
        return getIV(CryptoAlgorithm.fromString(algorithmName));
    }

    public static byte[] getKey(String password, String algorithmName) throws NoSuchAlgorithmException {
        return getKey(password, CryptoAlgorithm.fromString(algorithmName));
    }

    /**
     * NoSuchAlgorithmException from getInstance propagates out through getKey to its callers.
     */
    private static byte[] computeMD5(byte[] input)
            throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        return md5.digest(input);
    }

    public static int getIVLength(String algorithmName) {
        return CryptoAlgorithm.fromString(algorithmName).getIVLength();
    }

    public static int getKeyLength(String algorithmName) {
        return CryptoAlgorithm.fromString(algorithmName).getKeyLength();
    }

    public enum CryptoAlgorithm {
        AES128CFB("aes-128-cfb", 16, 16),
        AES192CFB("aes-192-cfb", 24, 16),
        AES256CFB("aes-256-cfb", 32, 16),
        CHACHA20("chacha20", 32, 8),
        SALSA20("salsa20", 32, 8),
        RC4MD5("rc4-md5", 16, 16);

        private final String name;
        private final int keyLength;
        private final int ivLength;

        CryptoAlgorithm(String name, int keyLength, int ivLength) {
            this.name = name;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
        }

        public static CryptoAlgorithm fromString(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Algorithm name cannot be null or empty");
            }
            // Trim and lowercase let " AES-128-CFB " match aes-128-cfb; a name of only spaces
            // passes the empty check above and then fails below as unknown.
            String normalizedName = name.trim().toLowerCase(); // 标准化处理，去除空格并转小写
            for (CryptoAlgorithm algo : CryptoAlgorithm.values()) {
                if (algo.getName().equals(normalizedName)) {
                    return algo;
                }
            }
            throw new IllegalArgumentException("Unknown CryptoAlgorithm: " + name);
        }

        public int getIVLength() {
            return ivLength;
        }

        public int getKeyLength() {
            return keyLength;
        }

        public String getName() {
            return name;
        }
    }
}
