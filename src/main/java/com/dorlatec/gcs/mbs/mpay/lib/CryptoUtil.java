package com.dorlatec.gcs.mbs.mpay.lib;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored seed under the user's password hash. AES/GCM is authenticated, so decrypting
 * with any other key throws instead of returning garbage: PasswordActivity takes that throw as a
 * wrong password. The stored text is Base64 of the 12-byte IV followed by the cipher text.
 */
public class CryptoUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String passwordHash, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest("SHA-256", passwordHash), "AES"),
                new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(stored, Base64.NO_WRAP);
    }

    public static String decrypt(String passwordHash, String text) throws GeneralSecurityException {
        return decrypt(digest("SHA-256", passwordHash), text);
    }

    /**
     * Seeds stored by older versions, whose key was the MD5 digest of the password hash (AES-128).
     */
    public static String decryptMDES(String passwordHash, String text) throws GeneralSecurityException {
        return decrypt(digest("MD5", passwordHash), text);
    }

    private static String decrypt(byte[] key, String text) throws GeneralSecurityException {
        byte[] stored = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, stored, 0, IV_LENGTH));
        return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH),
                StandardCharsets.UTF_8);
    }

    private static byte[] digest(String algorithm, String text) throws GeneralSecurityException {
        return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
