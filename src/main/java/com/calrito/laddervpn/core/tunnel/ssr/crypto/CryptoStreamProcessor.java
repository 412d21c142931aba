/*
 * Encrypts and decrypts one connection's byte stream with a key shared through Factory and a
 * random IV per direction. The constructor draws writeIV and sets up encryption. Output prefixes
 * writeIV to the first encrypted chunk only, while input collects the peer's IV from the first
 * bytes, then initialises the decryptor and decrypts what follows. AES-CFB runs through the
 * byte-at-a-time StreamCfb, other ciphers through the JCE Cipher. The nested CryptoHelper and
 * CryptoAlgorithm are separate from the package-level classes of the same names.
 */
package com.calrito.laddervpn.core.tunnel.ssr.crypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoStreamProcessor {
    private final byte[] key;
    private final CryptoAlgorithm algorithm;
    private byte[] writeIV;
    private byte[] readIV;
    /**
     * Gathers the peer's first bytes until more than one IV length has arrived; not touched again
     * once readIV is set.
     */
    private final ByteArrayOutputStream readIVPart = new ByteArrayOutputStream();
    private boolean ivSent = false;
    private Cipher encryptor;
    private Cipher decryptor;
    private StreamCfb cfbEncryptor;
    private StreamCfb cfbDecryptor;

    public CryptoStreamProcessor(byte[] key, CryptoAlgorithm algorithm) {
        this.key = key;
        this.algorithm = algorithm;
        initIVs();
        initCiphers();
    }

    /**
     * Any failure, such as an unsupported transformation or a rejected key length, is rethrown as
     * RuntimeException, so construction fails.
     */
    private void initCiphers() {
        try {
            String transformation = this.algorithm.getTransformation();
            this.encryptor = Cipher.getInstance(transformation);
            this.decryptor = Cipher.getInstance(transformation);

            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm.getKeyAlgorithm());
            IvParameterSpec ivSpec = new IvParameterSpec(writeIV);

            // The decryptor is initialised once the peer's IV arrives
            encryptor.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            if (transformation.startsWith("AES/CFB")) {
                cfbEncryptor = new StreamCfb(key, writeIV, false);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize ciphers", e);
        }
    }

    /**
     * Called once from input when readIV is first filled; decryptor already exists from
     * initCiphers, so only the key and the peer IV are needed.
     */
    private void initDecryptor() {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm.getKeyAlgorithm());
            IvParameterSpec ivSpec = new IvParameterSpec(readIV);
            decryptor.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            if (algorithm.getTransformation().startsWith("AES/CFB")) {
                cfbDecryptor = new StreamCfb(key, readIV, true);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize decryptor", e);
        }
    }

    /**
     * A fresh random IV per instance, so two processors built from one Factory send different IVs.
     */
    private void initIVs() {
        SecureRandom random = new SecureRandom();
        this.writeIV = new byte[algorithm.getIvLength()];
        random.nextBytes(writeIV);
    }

    public byte[] decrypt(byte[] ciphertext) {
        try {
            // Guards direct calls made before input has seen the peer IV; the
            // IllegalStateException reaches the caller wrapped in the RuntimeException below.
            if (this.readIV == null) throw new IllegalStateException("readIV is not set");
            return cfbDecryptor != null ? cfbDecryptor.update(ciphertext) : decryptor.update(ciphertext);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decrypt data", e);
        }
    }

    public byte[] encrypt(byte[] plainText) {
        try {
            return cfbEncryptor != null ? cfbEncryptor.update(plainText) : encryptor.update(plainText);
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt data", e);
        }
    }

    public byte[] input(byte[] data) {
        if (readIV == null) {
            // The peer's IV may come split over several chunks: it is kept until data follows it.
            readIVPart.write(data, 0, data.length);
            // Strictly more than an IV is needed: with a 16-byte IV, chunks of 10 and 10 bytes
            // first give an empty result, then IV = first 16 bytes and the other 4 are decrypted;
            // exactly 16 bytes alone also return empty and wait.
            if (readIVPart.size() <= algorithm.getIvLength()) return new byte[0];
            data = readIVPart.toByteArray();
            readIV = Arrays.copyOf(data, algorithm.getIvLength());
            initDecryptor();
            data = Arrays.copyOfRange(data, algorithm.getIvLength(), data.length);
        }
        return this.decrypt(data);
    }

    public byte[] output(byte[] data) {
        // Encryption happens before the IV prefix is added, so with a 16-byte IV a first 100-byte
        // chunk comes out as 116 bytes and later chunks keep their length.
        data = this.encrypt(data);
        if (ivSent) {
            return data;
        } else {
            ivSent = true;
            byte[] result = new byte[this.writeIV.length + data.length];
            System.arraycopy(this.writeIV, 0, result, 0, this.writeIV.length);
            System.arraycopy(data, 0, result, this.writeIV.length, data.length);
            return result;
        }
    }

    /**
     * AES-CFB128 that passes every byte on at once, as a stream cipher must: Cipher.update on
     * "AES/CFB/NoPadding" keeps a partial block back until more input completes it.
     */
    private static final class StreamCfb {
        private final Cipher aes;
        /**
         * Starts as the IV and is overwritten byte by byte with cipher text, so after 16 bytes it
         * holds the last cipher block.
         */
        private final byte[] register;
        private final boolean decrypting;
        private byte[] keyStream;
        /**
         * Offset within the current 16-byte block; it carries across update calls so chunk
         * boundaries do not restart the key stream.
         */
        private int pos;

        StreamCfb(byte[] key, byte[] iv, boolean decrypting) throws GeneralSecurityException {
            // Encrypting the register is the AES block step for both directions, so decryption
            // also uses ENCRYPT_MODE.
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            register = iv.clone();
            this.decrypting = decrypting;
        }

        byte[] update(byte[] in) throws GeneralSecurityException {
            byte[] out = new byte[in.length];
            for (int i = 0; i < in.length; i++) {
                // A new key stream block is made only at a block start: calls of 5 and then 20
                // bytes use bytes 0-4, then 5-15, then a fresh block for the last 9.
                if (pos == 0) {
                    keyStream = aes.doFinal(register);
                }
                out[i] = (byte) (in[i] ^ keyStream[pos]);
                // the next block's key stream comes from this block's cipher text
                register[pos] = decrypting ? in[i] : out[i];
                pos = (pos + 1) % register.length;
            }
            return out;
        }
    }

    public static class CryptoHelper {
        /**
         * Chains MD5 blocks, MD5(password) and then MD5(previous digest + password), because
         * digest() resets md5 and the first empty hash adds nothing; a 32-byte key takes two
         * digests.
         */
        public static byte[] getKey(String password, CryptoAlgorithm algorithm) {
            try {
                byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] result = new byte[algorithm.getKeyLength()];
                byte[] hash = new byte[0];
                int offset = 0;
                while (offset < result.length) {
                    md5.update(hash);
                    md5.update(passwordBytes);
                    hash = md5.digest();
                    int length = Math.min(result.length - offset, hash.length);
                    System.arraycopy(hash, 0, result, offset, length);
                    offset += length;
                }
                return result;
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Failed to derive key", e);
            }
        }
    }

    /**
     * Derives the key once and hands the same key array to every processor it builds; only their
     * IVs differ.
     */
    public static class Factory {
        private final byte[] key;
        private final CryptoAlgorithm algorithm;

        public Factory(String password, CryptoAlgorithm algorithm) {
            this.algorithm = algorithm;
            this.key = CryptoHelper.getKey(password, algorithm);
        }

        public CryptoStreamProcessor build() {
            return new CryptoStreamProcessor(this.key, this.algorithm);
        }
    }

    public enum CryptoAlgorithm {

        // Stream ciphers
        AES_128_CFB("AES","AES/CFB/NoPadding",16, 16),
        AES_256_CFB("AES" ,"AES/CFB/NoPadding", 32, 16),

        CHACHA20("ChaCha20", "ChaCha20", 32, 12);

        private final String keyAlgorithm;
        private final String transformation;
        private final int keyLength;
        private final int ivLength;

        CryptoAlgorithm(String keyAlgorithm, String transformation, int keyLength, int ivLength) {
            this.keyAlgorithm = keyAlgorithm;
            this.transformation = transformation;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
        }

        public int getIvLength() {
            return ivLength;
        }

        public String getKeyAlgorithm() {
            return keyAlgorithm;
        }

        public int getKeyLength() {
            return keyLength;
        }

        public String getTransformation() {
            return transformation;
        }
    }

}
