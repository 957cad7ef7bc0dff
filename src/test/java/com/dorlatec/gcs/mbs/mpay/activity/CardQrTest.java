/*
 * Checks the card QR screen reached by logging in with the card button, and the scan flow that
 * starts from it. setUp stores an account and logs in. It then builds the QR screen from the
 * password screen's intent and empties the QR screen's queue of started activities, so each test
 * sees only the starts it causes. Scan results are handed in through onActivityResult the way the
 * ZXing integration returns them, and the saved journal row is read back from the database. The
 * drawn QR image is decoded with ZXing so its text can be compared with the card data.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The card QR screen after login with the card button and a scan saved from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardQrTest {

    private MiriCardQRCodeActivity qr;
    private String number;

    @Before
    public void setUp() {
        TestSupport.reset();
        Activity launcher = Robolectric.setupActivity(MiriIntroActivity.class);
        TestSupport.storeAccount(launcher);
        // Drops the starts the launcher made while the account was stored, so the next intent read
        // is the login's.
        shadowOf(launcher).clearNextStartedActivities();
        PasswordActivity password = TestSupport.login(TestSupport.PASSWORD, R.id.button1);
        // The card-button login started the QR screen; building it from that intent gives it
        // whatever the password screen passed.
        Intent toQr = shadowOf(password).getNextStartedActivity();
        qr = Robolectric.buildActivity(MiriCardQRCodeActivity.class, toQr).setup().get();
        shadowOf(qr).clearNextStartedActivities();
        // Read after login, in the hyphenated form that the screen and the journal compare
        // against.
        number = MiriUtil.miriObject.getPrimaryMiriProduct().getMiriDynamicNumber();
    }

    private String text(int id) {
        return ((TextView) qr.findViewById(id)).getText().toString();
    }

    /**
     * Copies the bitmap into ARGB ints, turns them into a luminance source and a binarized bitmap,
     * and returns the text QRCodeReader finds. It throws, failing the test, if no QR code can be
     * read.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void showsTheCardWithItsNumberAndQrCode() throws Exception {
        assertEquals("Anna Berg", text(R.id.tv_name_on_card));
        // The number is shown with a space wherever the stored number has a hyphen.
        assertEquals(number.replace('-', ' '), text(R.id.mirinumber));
        // The first six digits are the prefix storeAccount passes to makeSeed for the card
        // account.
        assertTrue(text(R.id.mirinumber).matches("4532 01[0-9]{2} [0-9]{4} [0-9]{4}"));
        assertTrue(text(R.id.cvv).contains("SECURITY CODE"));
        String expiry = MiriUtil.getCardExpiryDatePref(qr);
        assertTrue(text(R.id.expiry_date).contains("VALID THRU"));
        // The expiry preference is MM/dd/yyyy, so characters 0–2 give the month and 8–10 the
        // two-digit year: 12/31/2027 must show as 12/27.
        assertTrue(text(R.id.expiry_date).endsWith(expiry.substring(0, 2) + "/" + expiry.substring(8, 10)));
        BitmapDrawable image = (BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable();
        // The QR text follows the magnetic-stripe track 1 layout: %B, the number without hyphens,
        // then the name between carets.
        assertTrue(decode(image.getBitmap()).startsWith("%B" + number.replace("-", "") + "^Anna Berg^"));
    }

    @Test
    public void scannedReceiptIsSavedToTheJournal() {
        // These extras and the request code are what IntentIntegrator reads as a successful scan.
        qr.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "Receipt 42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        Intent toScan = shadowOf(qr).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), toScan.getComponent().getClassName());
        assertEquals("Receipt 42", toScan.getStringExtra("scan_result"));
        // Having handed the scan on, the QR screen finishes itself.
        assertTrue(qr.isFinishing());

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, toScan).setup().get();
        assertEquals("Receipt 42", ((TextView) scan.findViewById(R.id.details)).getText().toString());
        // Saving writes one journal row of type Q and returns to the QR screen.
        scan.saveDetails(null);
        List journal = TestSupport.rows(scan, TABLE.JOURNAL_DB);
        assertEquals(1, journal.size());
        JournalTable row = (JournalTable) journal.get(0);
        assertEquals("Q", row.getPaymentType());
        assertEquals("Receipt 42", row.getReceipt());
        // The bin value keeps the number in its hyphenated form.
        assertEquals(number, row.getBinValue());
        assertEquals(MiriCardQRCodeActivity.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanWithoutAPrimaryCardStillOpensTheScanScreen() {
        // This clears the primary product in the shared static object. The fresh QR screen is then
        // set up without the login intent.
        MiriUtil.miriObject.setPrimaryMiriProduct(null);
        MiriCardQRCodeActivity empty = Robolectric.setupActivity(MiriCardQRCodeActivity.class);
        empty.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "Receipt 42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // Even with no primary card, the scan text is still forwarded to the scan screen.
        assertEquals("Receipt 42", shadowOf(empty).getNextStartedActivity().getStringExtra("scan_result"));
    }

    @Test
    public void cancelledScanStaysOnTheQrScreen() {
        // A cancelled scan gives only a toast; nothing is started and the screen stays open.
        qr.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(qr).getNextStartedActivity());
        assertFalse(qr.isFinishing());
    }
}
