/*
 * Encrypts and decrypts H/J message bodies with a raw AES key. The caller's transformation string
 * chooses the mode and padding. Encryption turns the string into UTF-8 bytes first, and decryption
 * returns raw bytes for the caller to decode. No IV is passed, so the transformation has to be one
 * that needs none.
 */
package com.connectsdk.samsung.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the H/J TV protocol's message bodies.
 */
public class AES2 {

    public static byte[] encryptECBv2(byte[] key, String data, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // The key must be 16, 24 or 32 bytes long, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decryptECBv2(byte[] key, byte[] data, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
