/*
 * Checks the password screen against an account stored by TestSupport.storeAccount, which allows
 * three failures and holds a card product and an ID product. Tests set up the state the screen
 * reads, such as earlier failures, the expiry preference or the account-check statics. They then
 * log in and check the dialog text and which activity, if any, was started. One test checks that a
 * lock outlasts the screen by starting a new MainActivity. The blocked case also reads the stored
 * row back from the database.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static com.dorlatec.gcs.mbs.mpay.TestSupport.PASSWORD;
import static com.dorlatec.gcs.mbs.mpay.TestSupport.dialogMessage;
import static com.dorlatec.gcs.mbs.mpay.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The password screen on a stored account: its refusals, the four buttons after the right
 * password, and the blocked account the account check reports (502).
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private Activity launcher;

    @Before
    public void setUp() {
        TestSupport.reset();
        launcher = Robolectric.setupActivity(MiriIntroActivity.class);
        TestSupport.storeAccount(launcher);
        // Clears the launcher's own starts so they are not taken for a login's.
        shadowOf(launcher).clearNextStartedActivities();
    }

    private static Intent next(Activity screen) {
        // Removes the intent it returns, so each call sees the following start.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void submit(PasswordActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // button1 is the card button; reusing one screen lets the failure count build up across
        // submits.
        screen.onSubmit(screen.findViewById(R.id.button1));
    }

    private static String inDays(int days) {
        // The long literal makes the product a long, so day counts far from zero cannot overflow
        // int. inDays(-2) gives the date two days ago in MM/dd/yyyy.
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    @Test
    public void emptyPasswordIsRefused() {
        PasswordActivity screen = login("", R.id.button1);
        // An empty password is refused with its own message before any password check.
        assertEquals("Please enter password", dialogMessage());
        assertNull(next(screen));
    }

    @Test
    public void wrongPasswordsCountDownThenLockEvenAfterRestart() {
        PasswordActivity screen = login("wrong1", R.id.button1);
        assertEquals("INCORRECT PASSWORD", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Three allowed failures minus this one leave two.
        assertEquals("You have 2 attempt(s) left", dialogMessage());
        submit(screen, "wrong2");
        assertEquals("You have 1 attempt(s) left", dialogMessage());
        submit(screen, "wrong3");
        // The third wrong password locks the account.
        assertTrue(dialogMessage().startsWith("Account data for Northwind Credit Union has been Locked."));

        // A fresh launcher still sends the user to the password screen, but even the right
        // password is now refused.
        MainActivity restart = Robolectric.setupActivity(MainActivity.class);
        assertEquals(PasswordActivity.class.getName(), next(restart).getComponent().getClassName());
        screen = login(PASSWORD, R.id.button1);
        assertTrue(dialogMessage().contains("has been Locked"));
        assertNull(next(screen));
    }

    @Test
    public void expiryDecidesBetweenRefusalAndWarning() {
        // An expiry two days past refuses the login outright.
        MiriUtil.setCardExpiryDatePref(launcher, inDays(-2));
        PasswordActivity screen = login(PASSWORD, R.id.button1);
        assertTrue(dialogMessage().startsWith("Account data for Northwind Credit Union has Expired"));
        assertNull(next(screen));

        // An expiry ten days ahead shows the warning but still opens the QR screen.
        MiriUtil.setCardExpiryDatePref(launcher, inDays(10));
        screen = login(PASSWORD, R.id.button1);
        TextView warning = screen.findViewById(R.id.pass_tv_expiry);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("Account will expire soon.", warning.getText().toString());
        assertEquals(MiriCardQRCodeActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void rightPasswordOpensTheChosenScreen() {
        // The four buttons lead to the card QR screen, the payment screen, the primary page for
        // the ID product and a browser view.
        PasswordActivity screen = login(PASSWORD, R.id.button1);
        assertEquals(MiriCardQRCodeActivity.class.getName(), next(screen).getComponent().getClassName());
        // 453201 is the prefix storeAccount gives makeSeed for the card.
        assertTrue(MiriUtil.miriObject.getPrimaryMiriProduct().getMiriDynamicNumber().startsWith("4532-01"));

        screen = login(PASSWORD, R.id.button2);
        Intent payment = next(screen);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(MiriProduct.MiriCard, ((MiriTable) payment.getSerializableExtra("MIRI_TABLE")).getMiriProduct());
        // The pwd extra carries the SHA-256 hash of the password, not the password itself.
        assertEquals(MiriUtil.generateSHA256(PASSWORD), payment.getStringExtra("pwd"));

        screen = login(PASSWORD, R.id.button3);
        Intent primary = next(screen);
        assertEquals(PrimaryPageActivity.class.getName(), primary.getComponent().getClassName());
        MiriTable id = (MiriTable) primary.getSerializableExtra("MIRI_TABLE");
        // button3 hands on the ID product's row, recognisable by its activation code and 900201
        // prefix.
        assertEquals(TestSupport.ID_CODE, id.getActivationCode());
        assertTrue(id.getMiriDynamicNumber().startsWith("9002-01"));

        screen = login(PASSWORD, R.id.button4);
        Intent browser = next(screen);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String digits = MiriUtil.miriObject.getSecondaryMiriProduct().getMiriDynamicNumber().replace("-", "");
        assertTrue(digits.matches("[0-9]{16}"));
        // The browser link ends with an equals sign and the 16 digits of the ID product's number.
        assertTrue(browser.getDataString().endsWith("=" + digits));
    }

    @Test
    public void blockedAccountShowsTheServersMessageAndClearsTheSeed() {
        // The screen is opened first; the statics the account check would fill are then set by
        // hand before submitting.
        PasswordActivity screen = Robolectric.setupActivity(PasswordActivity.class);
        MiriUtil.miriCardStatusCode = "502";
        MiriUtil.miriCardStatusMessage = "Account blocked. Please contact support";
        submit(screen, PASSWORD);
        // With status 502 the dialog shows the server's message text as given.
        assertEquals("Account blocked. Please contact support", dialogMessage());
        assertNull(next(screen));
        String seed = ((MiriTable) TestSupport.rows(screen, TABLE.MIRI_DB).get(0)).getSdrSeedData();
        // The stored seed is cleared; either null or empty passes.
        assertTrue(seed == null || seed.isEmpty());
    }
}
