/*
 * Checks the dynamic card number that MiriGen.generate derives from an issuer seed. The helpers
 * chain: seed builds a seed from a fixed random source and the test's start time, card encrypts it
 * under the password hash into a MiriTable, generate runs the generator at an offset after start,
 * and number returns the result's dynamic number. One test instead goes through
 * MiriNumberGenerator, which reports through a callback.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import issuer.IssuerServer;

/**
 * The dynamic number from a known seed: one number per period (65 s for 24 months), the BIN in
 * front, a valid Luhn digit, and the card fields filled on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberTest {

    /**
     * Hash of the test password. Every seed here is encrypted with it, so generate given this hash
     * can decrypt the seed and generate given any other hash cannot.
     */
    private static final String HASH = MiriUtil.generateSHA256(TestSupport.PASSWORD);
    private static final long PERIOD_MS = 65000;

    private Context context;
    private long start;

    @Before
    public void setUp() {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        // Taken once per test so the seed and every generation time share one base; all offsets in
        // the tests are relative to it.
        start = System.currentTimeMillis();
    }

    private String seed(String account) {
        // A fresh Random(7) on each call makes the seed repeatable within a test, so two calls for
        // one account give the same seed. generateFillsTheCardFields depends on that to compare
        // decoded seed text with a card built from another call.
        return IssuerServer.makeSeed(new Random(7), start, 24, account, "453201");
    }

    private MiriTable card(String account) throws Exception {
        MiriTable table = new MiriTable();
        table.setSdrSeedData(CryptoUtil.encrypt(HASH, seed(account)));
        table.setProduct("MiriCard");
        return table;
    }

    /**
     * The hash parameter lets a test decrypt with a hash other than the one the seed was encrypted
     * with.
     */
    private MiriTable generate(MiriTable table, String hash, long afterStart) {
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(start + afterStart);
        return MiriGen.generate(context, hash, table, when);
    }

    private String number(String account, long afterStart) throws Exception {
        return generate(card(account), HASH, afterStart).getMiriDynamicNumber();
    }

    /**
     * Luhn check walking from the rightmost digit: every second digit is doubled, 9 is subtracted
     * when the double exceeds 9, and the total must be a multiple of 10. E.g. for 59: i=0 adds 9,
     * i=1 doubles 5 to 10, which gives 1, so the sum is 10 and it passes.
     */
    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    @Test
    public void oneNumberPerPeriod() throws Exception {
        String first = number("1234567", 1000);

        // 1000 and PERIOD_MS - 1000 lie in the same period, so the number must not change;
        // PERIOD_MS + 1000 falls in the next period.
        assertEquals(first, number("1234567", PERIOD_MS - 1000));
        assertNotEquals(first, number("1234567", PERIOD_MS + 1000));
    }

    @Test
    public void numberStartsWithTheBinAndPassesLuhn() throws Exception {
        // at takes 0, 65000, 130000, 195000 and 260000, one number from each of five periods.
        for (long at = 0; at < 5 * PERIOD_MS; at += PERIOD_MS) {
            // Dashes are stripped before matching. What must remain is the six-digit BIN and ten
            // more digits, sixteen in all.
            String digits = number("1234567", at).replace("-", "");
            assertTrue(digits, digits.matches("453201[0-9]{10}"));
            assertTrue(digits, luhn(digits));
        }
    }

    @Test
    public void otherAccountOtherNumber() throws Exception {
        assertNotEquals(number("1234567", 1000), number("7654321", 1000));
    }

    @Test
    public void generateFillsTheCardFields() throws Exception {
        // Reads the plain seed text directly: decoded from Base64 as ASCII, with the expected
        // expiry and CVV taken from fixed offsets. These assertions hold only while makeSeed keeps
        // that layout.
        String text = new String(Base64.getDecoder().decode(seed("1234567")), StandardCharsets.US_ASCII);
        String expiry = text.substring(31, 41);

        MiriTable table = generate(card("1234567"), HASH, 1000);

        assertEquals("1234567", table.getAccountNumber());
        assertEquals(text.substring(989, 992), table.getCvv());
        assertEquals(expiry, table.getExpiryDate());
        // For a ten-character expiry text abcdefghij, the display form is ab/ij and the expiry
        // string is ab/ghij.
        assertEquals(expiry.substring(0, 2) + "/" + expiry.substring(8), table.getDisplayExpiry());
        assertEquals(expiry.substring(0, 2) + "/" + expiry.substring(6), table.getExpiryString());
        // Generated one second after start, the card still reports all 24 months passed to
        // makeSeed.
        assertEquals(Integer.valueOf(24), table.getRemainingMonths());
    }

    @Test
    public void wrongPasswordLeavesNoNumber() throws Exception {
        // A hash of another password cannot decrypt the seed. generate still returns a table, but
        // with no number or account set.
        MiriTable table = generate(card("1234567"), MiriUtil.generateSHA256("secret13"), 1000);

        assertNull(table.getMiriDynamicNumber());
        assertNull(table.getAccountNumber());
    }

    @Test
    public void generatorReadsTheStoredIdPasswordHash() throws Exception {
        MiriTable id = new MiriTable();
        id.setProduct("MiriID");
        // The password hash reaches the generator only as stored here, encrypted under the key
        // SECURE_PWD; the constructor below is passed no HASH value.
        id.setPasswordHash(AESHelper.encrypt("SECURE_PWD", HASH));
        id.setSdrSeedData(CryptoUtil.encrypt(HASH,
                IssuerServer.makeSeed(new Random(7), start, 24, "7654321", "900201")));
        AtomicReference<Object> result = new AtomicReference<Object>();

        new MiriNumberGenerator(context, MiriProduct.MiriID, id, "Primary", true, null, false, result::set)
                .execute();
        // The generator reports through the callback, possibly on another thread, so the test
        // polls until result is set.
        TestSupport.waitFor(() -> result.get() != null);

        String digits = ((MiriTable) result.get()).getMiriDynamicNumber().replace("-", "");
        assertTrue(digits, digits.matches("900201[0-9]{10}"));
    }
}
