/*
 * Computes HMAC tags with javax.crypto.Mac, taking the Mac and key algorithm name from the nested
 * HashAlgorithm enum. The String overload encodes as UTF-8 and the prefix overload copies the
 * first size bytes, both ending in the byte[] overload; main prints a hex demo tag.
 */
package com.calrito.laddervpn.core.tunnel.ssr.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC {
    public static byte[] computeHMAC(String data, HashAlgorithm algorithm, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {
        return computeHMAC(data.getBytes(StandardCharsets.UTF_8), algorithm, key);
    }

    /**
     * A new Mac per call, so calls share no state; the key spec is tagged with the same algorithm
     * name as the Mac.
     */
    public static byte[] computeHMAC(byte[] data, HashAlgorithm algorithm, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(algorithm.getAlgorithmName());
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm.getAlgorithmName());
        mac.init(secretKeySpec);
        return mac.doFinal(data);
    }

    public static byte[] computeHMAC(byte[] data, int size, HashAlgorithm algorithm, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {
        // A size equal to data.length hashes the whole array; a negative size passes this check
        // and fails in Arrays.copyOf.
        if (size > data.length) {
            throw new IllegalArgumentException("Length exceeds the size of the input data.");
        }
        byte[] data_sub = Arrays.copyOf(data, size);
        return computeHMAC(data_sub, algorithm, key);
    }

    /**
     * Two lowercase hex digits per byte, so a byte of -1 becomes ff and a 32-byte tag gives 64
     * characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    public static void main(String[] args) {
        try {
            String data = "Hello, HMAC!";
            String key = "secret-key";
            byte[] hmac;
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            hmac = HMAC.computeHMAC(data, HMAC.HashAlgorithm.HMAC_SHA256, keyBytes);
            System.out.println("HMAC-SHA256: " + bytesToHex(hmac));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public enum HashAlgorithm {
        HMAC_SHA1("HmacSHA1", 20),
        HMAC_SHA256("HmacSHA256", 32),
        HMAC_SHA512("HmacSHA512", 64);

        private final String algorithmName;
        /**
         * Tag size in bytes that the named Mac produces, e.g. 32 for HmacSHA256.
         */
        private final int digestLength;

        HashAlgorithm(String algorithmName, int digestLength) {
            this.algorithmName = algorithmName;
            this.digestLength = digestLength;
        }

        public String getAlgorithmName() {
            return algorithmName;
        }

        public int getDigestLength() {
            return digestLength;
        }
    }
}
