/*
 * Opens SupportActivity from the password screen and from the card QR screen, then checks the
 * codes it shows, which lists are offered, and the Reactivate flow. Each path stores an account
 * through the intro page first and pops the start that leads to SupportActivity before setting it
 * up.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static com.dorlatec.gcs.mbs.mpay.TestSupport.rows;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.next;
import static com.dorlatec.gcs.mbs.mpay.activity.PaymentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The support screen as the password and card QR screens open it: codes shown, Receipts,
 * Journal and Reactivate.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Info on the password screen, as a user with a stored account presses it. */
    private static SupportActivity fromPasswordScreen() {
        // Stores an account, then builds the password screen directly instead of logging in.
        TestSupport.storeAccount(Robolectric.setupActivity(MiriIntroActivity.class));
        PasswordActivity password = Robolectric.setupActivity(PasswordActivity.class);
        // Drops the starts queued so far, so that next sees only the Info button's start.
        PaymentActivityTest.forgetStarts(password);
        password.onClickInfo(null);
        return Robolectric.buildActivity(SupportActivity.class, next(password, SupportActivity.class)).setup().get();
    }

    @Test
    public void fromPasswordScreenCodeGroupedAccountMaskedAndListsOpen() {
        SupportActivity support = fromPasswordScreen();

        // The activation code is shown in four-character groups separated by spaces.
        assertEquals("Activ. code: CQ4I Y101 W40T WO3U", text(support, R.id.tv_activaiton_code));
        // From the password screen the account number is masked.
        assertEquals("Miri Account: ******", text(support, R.id.tv_account_number));
        // The journal entry is GONE from this path, yet onClickJournal still starts the journal
        // list.
        assertEquals(View.GONE, support.findViewById(R.id.jour).getVisibility());
        support.onClickReceipt(null);
        next(support, ListReceiptActivity.class);
        support.onClickJournal(null);
        next(support, ListjournalActivity.class);
    }

    @Test
    public void fromCardQrScreenAccountShownWithReceipts() {
        TestSupport.storeAccount(Robolectric.setupActivity(MiriIntroActivity.class));
        PasswordActivity login = TestSupport.login(TestSupport.PASSWORD, R.id.button1);
        MiriCardQRCodeActivity qr = Robolectric.buildActivity(MiriCardQRCodeActivity.class,
                next(login, MiriCardQRCodeActivity.class)).setup().get();
        qr.onClickInfo(null);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class,
                next(qr, SupportActivity.class)).setup().get();

        // From the card QR screen the account number appears in full.
        assertEquals("Miri Account: " + TestSupport.CARD_ACCOUNT, text(support, R.id.tv_account_number));
        assertEquals(View.VISIBLE, support.findViewById(R.id.rec).getVisibility());
        // Here the journal entry is INVISIBLE, keeping its space, rather than GONE.
        assertEquals(View.INVISIBLE, support.findViewById(R.id.jour).getVisibility());
    }

    @Test
    public void reactivateYesDeletesTheAccountAndRestarts() {
        SupportActivity support = fromPasswordScreen();
        support.onClickReactivate(null);
        // Confirms the latest dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the confirmation run before its results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming empties MIRI_DB and restarts at the launcher.
        assertTrue(rows(support, TABLE.MIRI_DB).isEmpty());
        next(support, MainActivity.class);
    }
}
