/*
 * Checks the receipts list and the payment journal over journal rows written by earlier screens.
 * setUp uses PaymentActivityTest's helpers to open the payment screen and make a single payment
 * through the primary page. It then saves one scanned receipt from the scan screen under the
 * card's number. The receipts list must show only that receipt and open it in the display screen.
 * The journal must list the payments and leave the receipt out.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.next;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.openPaymentScreen;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The receipts list and the payment journal, over rows the payment and scan screens
 * stored.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalListsTest {

    private static final String RECEIPT = "Corner Cafe 12/17 total 4.50";

    private PaymentActivity payment;
    private MiriTable card;

    /** A single payment (row S) and a scanned receipt saved from the scan screen (row Q). */
    @Before
    public void setUp() {
        TestSupport.reset();
        payment = openPaymentScreen();
        payment.onClickSinglePayment(null);
        // The card serialized into the single-payment intent is reused for the scan screen here
        // and for the NFC screen later.
        Intent single = next(payment, PrimaryPageActivity.class);
        Robolectric.buildActivity(PrimaryPageActivity.class, single).setup();
        card = (MiriTable) single.getSerializableExtra("MIRI_TABLE");
        // The scan screen is opened directly, with the two extras it reads, instead of going
        // through the QR screen.
        Intent scan = new Intent(payment, ScanActivity.class)
                .putExtra("scan_result", RECEIPT)
                .putExtra("miriCardNumber", card.getMiriDynamicNumber());
        Robolectric.buildActivity(ScanActivity.class, scan).setup().get().saveDetails(null);
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    @Test
    public void receiptsListShowsOnlyTheReceiptAndOpensIt() {
        ListReceiptActivity receipts = Robolectric.setupActivity(ListReceiptActivity.class);
        ListAdapter items = list(receipts).getAdapter();
        // Only the scanned Q row appears here; the S row is left out.
        assertEquals(1, items.getCount());
        assertTrue(items.getItem(0).toString().endsWith(RECEIPT));

        // Clicking the row passes the JournalTable itself to the display screen under the
        // scan_result key.
        shadowOf(list(receipts)).performItemClick(0);
        Intent intent = next(receipts, ReceiptDisplayActivity.class);
        assertEquals(RECEIPT, ((JournalTable) intent.getSerializableExtra("scan_result")).getReceipt());
        ReceiptDisplayActivity display = Robolectric.buildActivity(ReceiptDisplayActivity.class, intent).setup().get();
        assertEquals(RECEIPT, text(display, R.id.tv_receipt_data));
    }

    @Test
    public void journalListsEveryPaymentButNotTheReceipts() {
        // Adds an R row through submit and the primary page; the NFC screen opened with type N
        // adds a third row.
        payment.onClickRecurringPayment(null);
        payment.onSubmit(null);
        Robolectric.buildActivity(PrimaryPageActivity.class, next(payment, PrimaryPageActivity.class)).setup();
        Robolectric.buildActivity(NFCPaymentActivity.class, new Intent(payment, NFCPaymentActivity.class)
                .putExtra("MIRI_TABLE", card).putExtra("paymentType", "N").putExtra("selecteddate", "12/31/2027"))
                .setup();

        ListAdapter items = list(Robolectric.setupActivity(ListjournalActivity.class)).getAdapter();
        // The three payment rows S, R and N; the Q receipt is not listed.
        assertEquals(3, items.getCount());
        Set<String> types = new HashSet<String>();
        for (int i = 0; i < items.getCount(); i++) {
            String line = items.getItem(i).toString();
            // Each line is date, time, type letter and selected date, separated by two spaces.
            assertTrue(line, line.matches("\\d\\d\\.\\d\\d\\.\\d\\d  \\d\\d:\\d\\d:\\d\\d  [SRN]  \\d\\d\\.\\d\\d\\.\\d\\d"));
            // Date (8) + 2 spaces + time (8) + 2 spaces = 20, so index 20 holds the type letter.
            types.add(line.substring(20, 21));
            if (line.contains("  N  ")) {
                // The selected date 12/31/2027 is listed as 12.31.27.
                assertTrue(line, line.endsWith("12.31.27"));
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("S", "R", "N")), types);
    }
}
