/*
 * Opens PrimaryPageActivity from a real payment-screen intent, using PaymentActivityTest's
 * helpers, and checks its page counter, QR page, create-new countdown and Home button. A single
 * payment gets four pages with the QR image on the last one; a recurring payment gets three pages
 * and its QR image stays invisible.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.next;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.openPaymentScreen;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The primary page a card payment opens: page counter, panel pages, QR page, countdown and
 * Home.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimaryPageActivityTest {

    @Before
    public void setUp() {
        // Clears stored state so that openPaymentScreen's login works from a known start.
        TestSupport.reset();
    }

    @Test
    public void singlePaymentPagesQrCountdownAndHome() {
        PaymentActivity payment = openPaymentScreen();
        payment.onClickSinglePayment(null);
        Intent intent = next(payment, PrimaryPageActivity.class);
        PrimaryPageActivity primary = Robolectric.buildActivity(PrimaryPageActivity.class, intent).setup().get();

        assertEquals("1 of 4", text(primary, R.id.numberPicker));
        primary.onClickRight(null);
        assertEquals("2 of 4", text(primary, R.id.numberPicker));
        primary.onClickLeft(null);
        assertEquals("1 of 4", text(primary, R.id.numberPicker));
        primary.onClickQr(null);
        assertEquals("4 of 4", text(primary, R.id.numberPicker));
        // The counter is capped at the last page: Right on 4 of 4 leaves it at 4 of 4, and Qr
        // jumps straight there from any page.
        primary.onClickRight(null);
        assertEquals("4 of 4", text(primary, R.id.numberPicker));
        ImageView qr = (ImageView) primary.findViewById(R.id.qr_image);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The cast expects the QR image view to hold a BitmapDrawable; a non-null bitmap shows
        // that a QR code was drawn.
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());

        View createNew = primary.findViewById(R.id.bt_create_new);
        // Create new stays disabled until the countdown ends.
        assertFalse(createNew.isEnabled());
        // The countdown length comes from getRemainingMonths on the intent's MiriTable, counted in
        // seconds here, and the looper runs one second past it.
        int seconds = ((MiriTable) intent.getSerializableExtra("MIRI_TABLE")).getRemainingMonths();
        ShadowLooper.idleMainLooper(seconds + 1, TimeUnit.SECONDS);
        assertTrue(createNew.isEnabled());

        primary.onHomeClick(null);
        // Home leads back to the password screen.
        next(primary, PasswordActivity.class);
    }

    @Test
    public void recurringPaymentHasNoQrPage() {
        PaymentActivity payment = openPaymentScreen();
        payment.onClickRecurringPayment(null);
        payment.onSubmit(null);
        PrimaryPageActivity primary = Robolectric.buildActivity(PrimaryPageActivity.class,
                next(payment, PrimaryPageActivity.class)).setup().get();

        // Without the QR page, the counter counts three pages and Qr stops at 3 of 3.
        assertEquals("1 of 3", text(primary, R.id.numberPicker));
        primary.onClickQr(null);
        assertEquals("3 of 3", text(primary, R.id.numberPicker));
        assertEquals(View.INVISIBLE, primary.findViewById(R.id.qr_image).getVisibility());
    }
}
