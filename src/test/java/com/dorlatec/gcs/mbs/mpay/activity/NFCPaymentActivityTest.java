/*
 * Checks what NFCPaymentActivity does when it is started with a card from a single payment, a
 * payment type and a selected date. Each test reads the one journal row the screen wrote. It also
 * asks a new PaymentService for its answer to READ_RECORD, which shows whether card data was
 * loaded for NFC. For type N the record must follow the screen's lifecycle: present while the
 * screen is resumed, gone after pause and stop, and back after resume.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.READ_RECORD;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.next;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.onlyRow;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.openPaymentScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.lib.PaymentService;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * NFCPaymentActivity started with a generated card, a payment type and a selected date.
 */
@RunWith(RobolectricTestRunner.class)
public class NFCPaymentActivityTest {

    private MiriTable card;

    @Before
    public void setUp() {
        TestSupport.reset();
        PaymentActivity payment = openPaymentScreen();
        payment.onClickSinglePayment(null);
        // The card comes from the intent the single payment starts, already holding a dynamic
        // number and expiry.
        card = (MiriTable) next(payment, PrimaryPageActivity.class).getSerializableExtra("MIRI_TABLE");
    }

    private ActivityController<NFCPaymentActivity> open(String paymentType) {
        // The launcher only serves as the context for building the intent.
        Intent intent = new Intent(Robolectric.setupActivity(MiriIntroActivity.class), NFCPaymentActivity.class)
                .putExtra("MIRI_TABLE", card)
                .putExtra("paymentType", paymentType)
                .putExtra("selecteddate", "12/31/2027");
        return Robolectric.buildActivity(NFCPaymentActivity.class, intent).setup();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X on a byte prints two unsigned hex digits, so the byte -125 becomes 83.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void nfcTypeJournalsNLoadsTrack2AndLeadsOn() {
        ActivityController<NFCPaymentActivity> controller = open("N");
        NFCPaymentActivity screen = controller.get();

        JournalTable row = onlyRow(screen);
        assertEquals("N", row.getPaymentType());
        // The selected date 12/31/2027 is journalled as 12.31.27.
        assertEquals("12.31.27", row.getSelecteddate());
        String expiry = card.getExpiryDate();
        // The track 2 data is the card digits, a D separator, then YYMM from the MM/dd/yyyy
        // expiry, so 12/31/2027 gives 2712.
        String track2 = card.getMiriDynamicNumber().replace("-", "") + "D" + expiry.substring(8, 10) + expiry.substring(0, 2);
        String record = hex(new PaymentService().processCommandApdu(READ_RECORD, null));
        // The hex string is read as bytes: byte 0 is the record template tag 70 and byte 1 its
        // length. Byte 2 is the track 2 tag 57 and byte 3 its length. The data starts at byte 4,
        // which is hex offset 8.
        assertEquals("70", record.substring(0, 2));
        assertEquals("57", record.substring(4, 6));
        // Digits and D read the same in hex as in the track string, so the two can be compared as
        // text.
        assertEquals(track2, record.substring(8, 8 + track2.length()));
        controller.pause().stop();
        // After pause and stop, only a 2-byte status word comes back, so the card is no longer
        // loaded.
        assertEquals(2, new PaymentService().processCommandApdu(READ_RECORD, null).length);
        controller.restart().start().resume();
        // Resuming loads the card again, and the answer matches the earlier record byte for byte.
        assertEquals(record, hex(new PaymentService().processCommandApdu(READ_RECORD, null)));

        screen.onSubmit(null);
        assertNotNull(next(screen, PrimaryPageActivity.class).getSerializableExtra("MIRI_TABLE"));
        screen.onClickInfo(null);
        assertNotNull(next(screen, SupportActivity.class).getSerializableExtra("MIRI_TABLE"));
    }

    @Test
    public void otherTypeIsJournalledAsGivenWithoutLoadingTheCard() {
        NFCPaymentActivity screen = open("R").get();

        assertEquals("R", onlyRow(screen).getPaymentType());
        // Type R is journalled, but no card data is loaded, so READ_RECORD gets only the status
        // word 6A 83.
        assertArrayEquals(new byte[] {0x6A, (byte) 0x83}, new PaymentService().processCommandApdu(READ_RECORD, null));
    }
}
