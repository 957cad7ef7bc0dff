package com.dorlatec.gcs.mbs.mpay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The seed cipher under the password hash, and AESHelper under a fixed word: the right key gives
 * the text back, any other key throws (the password screen's wrong-password signal).
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    private static final String HASH = MiriUtil.generateSHA256("secret12");
    private static final String OTHER = MiriUtil.generateSHA256("secret13");
    private static final String TEXT = "MDEyMzQ1Njc4OTAxMg==";

    @Test
    public void passwordHashDecryptsWhatItEncrypted() throws Exception {
        assertEquals(TEXT, CryptoUtil.decrypt(HASH, CryptoUtil.encrypt(HASH, TEXT)));
    }

    @Test
    public void anotherPasswordHashThrows() throws Exception {
        String stored = CryptoUtil.encrypt(HASH, TEXT);

        assertThrows(GeneralSecurityException.class, () -> CryptoUtil.decrypt(OTHER, stored));
        assertThrows(GeneralSecurityException.class, () -> CryptoUtil.decryptMDES(OTHER, stored));
    }

    @Test
    public void aesHelperNeedsTheSameWord() throws Exception {
        String stored = AESHelper.encrypt("SECURE_PWD", HASH);

        assertEquals(HASH, AESHelper.decrypt("SECURE_PWD", stored));
        assertThrows(GeneralSecurityException.class, () -> AESHelper.decrypt("CARD_NUMBER", stored));
    }
}
