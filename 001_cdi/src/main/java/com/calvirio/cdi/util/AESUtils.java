/*
 * Encrypts and decrypts settings passwords with AES-128 in CBC mode under one key derived when the
 * class loads. encrypt draws a new IV for every call, so the same text gives a different result
 * each time, and decrypt takes the first 16 decoded bytes back as that IV.
 */
package com.calvirio.cdi.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

/**
 * AES for the passwords kept in the settings: Base64 of a random IV followed by the cipher text.
 * A blank value comes back unchanged.
 */
public class AESUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecretKeySpec KEY = createKey("calvirio-integration");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec createKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // The key is the first 16 bytes of the SHA-256 digest of a fixed seed, which makes it
            // a 128-bit AES key.
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String plainText) {
        if (StringUtils.isBlank(plainText)) {
            return plainText;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Worked size: a 5-byte text pads to one 16-byte block, so 16 IV bytes plus 16 cipher
            // bytes give 32 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    public static String decrypt(String cipherText) {
        if (StringUtils.isBlank(cipherText)) {
            return cipherText;
        }
        try {
            // Trimmed so whitespace around the setting is ignored; text that is not Base64 throws
            // IllegalArgumentException, caught below.
            byte[] data = Base64.getDecoder().decode(cipherText.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Fewer than 16 decoded bytes make the IvParameterSpec throw, and a wrong key or
            // damaged text fails at doFinal on the padding; both end as the exception below.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("AES decrypt failed", e);
        }
    }
}
