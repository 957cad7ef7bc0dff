/*
 * Drives PaymentService.processCommandApdu directly with hex-encoded command APDUs and checks the
 * hex replies byte by byte. The card data comes from static AccountStorage setters, so setUp fills
 * it before every test and tearDown clears the card number again. The main test sends the commands
 * in order and walks the returned record's tag-length layout.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatec.gcs.mbs.mpay.TestSupport;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card emulation: a reader's command sequence answered from the card data in AccountStorage.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {

    /**
     * Command APDUs as hex text, two digits per byte; readerSequenceGetsTheCard sends them in the
     * order declared.
     */
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";
    private static final String SELECT_VISA = "00A4040007A000000003101000";
    private static final String GPO = "80A8000004830280000000";
    private static final String READ_RECORD = "00B2010C00";

    @Before
    public void setUp() {
        TestSupport.reset();
        AccountStorage.setCardNumber("4532011234567897");
        AccountStorage.setFirstName("Anna Berg");
        AccountStorage.setCVV("42");
        AccountStorage.setExpiry("2812");
        AccountStorage.setAccnum("1234567");
    }

    @After
    public void tearDown() {
        // AccountStorage is static, so the card number is cleared to keep it from leaking into
        // later tests.
        AccountStorage.setCardNumber(null);
    }

    private static String send(String command) {
        // One byte per pair of hex digits; e.g. "00B2" becomes 0x00, 0xB2. The command text must
        // have even length.
        byte[] apdu = new byte[command.length() / 2];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) Integer.parseInt(command.substring(2 * i, 2 * i + 2), 16);
        }
        StringBuilder reply = new StringBuilder();
        // null is passed as the extras bundle. Each reply byte is masked to 0–255 so it prints as
        // exactly two hex digits.
        for (byte b : new PaymentService().processCommandApdu(apdu, null)) {
            reply.append(String.format("%02X", b & 0xff));
        }
        return reply.toString();
    }

    private static int at(String hex, int index) {
        return Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
    }

    @Test
    public void readerSequenceGetsTheCard() {
        assertTrue(send(PPSE).endsWith("9000"));
        assertTrue(send(SELECT_VISA).endsWith("9000"));
        assertEquals("80060080080101009000", send(GPO));

        String record = send(READ_RECORD);
        assertEquals(0x70, at(record, 0));
        // The outer length byte counts everything after the two-byte header except the two-byte
        // status 9000, hence total bytes minus 4.
        assertEquals(record.length() / 2 - 4, at(record, 1));
        assertEquals(0x57, at(record, 2));
        int track2Length = at(record, 3);
        // Track 2 starts at byte 4, after 70, the outer length, 57 and its own length byte. E.g. a
        // length of 12 spans hex characters 8 to 32.
        String track2 = record.substring(8, 8 + 2 * track2Length);
        assertTrue(track2, track2.startsWith("4532011234567897D2812101"));
        // The name tag takes two bytes, so its length byte sits at name + 2 and the name itself
        // starts at name + 3.
        int name = 4 + track2Length;
        assertEquals("5F20", record.substring(2 * name, 2 * name + 4));
        int nameLength = at(record, name + 2);
        byte[] holder = new byte[nameLength];
        for (int i = 0; i < nameLength; i++) {
            holder[i] = (byte) at(record, name + 3 + i);
        }
        assertEquals("Anna Berg", new String(holder, StandardCharsets.US_ASCII));
        // Nothing may follow the name except the four hex characters of 9000.
        assertEquals(record.length(), 2 * (name + 3 + nameLength) + 4);
        assertTrue(record.endsWith("9000"));
    }

    @Test
    public void unknownCommandGetsUnknownError() {
        // 00B2020C00 differs from READ_RECORD only in its third byte, and that alone draws 6F00.
        assertEquals("6F00", send("00B2020C00"));
    }

    @Test
    public void clearedCardHasNoRecord() {
        AccountStorage.setCardNumber(null);

        assertEquals("6A83", send(READ_RECORD));
    }
}
