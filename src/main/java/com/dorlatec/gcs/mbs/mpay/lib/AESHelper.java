package com.dorlatec.gcs.mbs.mpay.lib;

import java.security.GeneralSecurityException;

/**
 * Encrypts short values under a fixed word (the seed) instead of the user's password, e.g. the ID
 * product's password hash and the card number kept in the journal. The key is the SHA-256 of the
 * seed; the cipher is CryptoUtil's.
 */
public class AESHelper {

    public static String encrypt(String seed, String text) throws GeneralSecurityException {
        return CryptoUtil.encrypt(MiriUtil.generateSHA256(seed), text);
    }

    public static String decrypt(String seed, String text) throws GeneralSecurityException {
        return CryptoUtil.decrypt(MiriUtil.generateSHA256(seed), text);
    }
}
