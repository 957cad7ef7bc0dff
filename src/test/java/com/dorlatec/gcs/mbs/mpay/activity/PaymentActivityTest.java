/*
 * Drives the payment screen in Robolectric: each test logs in through TestSupport, presses single,
 * recurring or NFC payment, and follows the started intent into PrimaryPageActivity or NFCPayment.
 * The journal row each path writes is read back after that next screen is set up. The static
 * helpers here (openPaymentScreen, next, forgetStarts, text, format, setNfc) are also imported by
 * the other screen tests in this package, so changing their behaviour changes those tests too.
 * Every test relies on TestSupport.reset in setUp so that stored rows and state from an earlier
 * test do not leak in.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static com.dorlatec.gcs.mbs.mpay.TestSupport.dialogMessage;
import static com.dorlatec.gcs.mbs.mpay.TestSupport.rows;
import static com.dorlatec.gcs.mbs.mpay.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.PaymentService;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The payment screen's three ways to pay, reached by logging in with the payment
 * button, and the NFC path of the card QR screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * Command bytes handed to PaymentService.processCommandApdu; the NFC test tells a loaded card
     * from an unloaded one only by the reply, a first byte of 0x70 against a two-byte reply.
     */
    static final byte[] READ_RECORD = {0x00, (byte) 0xB2, 0x01, 0x0C, 0x00};
    /**
     * Its length is cut off the recurring label to get the bare MM/dd/yyyy date, so it must match
     * the label's leading text exactly or every extracted date is shifted.
     */
    private static final String PREFIX = "Recurring Payment for a SINGLE MERCHANT until ";

    @Before
    public void setUp() {
        // Runs before each test so that a stored account, journal rows or queued starts from an
        // earlier test cannot satisfy or break this one.
        TestSupport.reset();
    }

    /**
     * On a device with NFC, stores the account, logs in with the payment button and opens the
     * screen asked for.
     */
    static PaymentActivity openPaymentScreen() {
        MiriIntroActivity intro = Robolectric.setupActivity(MiriIntroActivity.class);
        // The NFC feature is set before login so that every screen built afterwards runs as on an
        // NFC device.
        shadowOf(intro.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TestSupport.storeAccount(intro);
        // R.id.button2 is the login screen's payment button here; next then asserts that the login
        // started PaymentActivity and hands over that intent.
        PasswordActivity login = TestSupport.login(TestSupport.PASSWORD, R.id.button2);
        Intent intent = next(login, PaymentActivity.class);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // Setting up the payment screen may queue starts of its own; dropping them lets a test's
        // later next call see only the start its own click caused.
        forgetStarts(payment);
        return payment;
    }

    /** Forgets the screens started so far (Robolectric keeps one list for the whole app). */
    static void forgetStarts(Activity activity) {
        // getNextStartedActivity removes the entry it returns, so the empty loop body is enough:
        // popping until null empties the queue.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** The next screen the activity started, which must be of the given class. */
    static Intent next(Activity activity, Class<?> screen) {
        // Pops rather than peeks, so a second call checks the start after this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Asserts exactly one journal row, so a path that journals twice or not at all fails here
     * instead of reading the wrong row.
     */
    static JournalTable onlyRow(Activity activity) {
        List stored = rows(activity, TABLE.JOURNAL_DB);
        assertEquals(1, stored.size());
        return (JournalTable) stored.get(0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String format(Date date, String pattern) {
        // A new formatter for each call; the tests build expected text with it, such as today as
        // MM/dd/yyyy for the intent extra and MM.dd.yy for a journal row.
        return new SimpleDateFormat(pattern).format(date);
    }

    static void setNfc(Activity activity, boolean on) {
        // Switches the shadow NFC adapter on or off, so both branches of onClickNFC can run
        // without hardware.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(on);
    }

    @Test
    public void singlePaymentOpensPrimaryPageForTodayAndJournalsS() {
        PaymentActivity payment = openPaymentScreen();
        // The click handlers never use their view argument in these tests, so null is passed.
        payment.onClickSinglePayment(null);

        Intent intent = next(payment, PrimaryPageActivity.class);
        assertEquals("CARD_S", intent.getStringExtra("PRIMARY_TYPE"));
        // The single payment's date extra is today in MM/dd/yyyy form.
        assertEquals(format(new Date(), "MM/dd/yyyy"), intent.getStringExtra("SELECTED_DATE"));
        MiriTable table = (MiriTable) intent.getSerializableExtra("MIRI_TABLE");
        // The dynamic number must be four dash-joined groups starting 4532-01 plus two digits; the
        // number itself is the failure message when it does not match.
        assertTrue(table.getMiriDynamicNumber(), table.getMiriDynamicNumber().matches("4532-01[0-9]{2}(-[0-9]{4}){2}"));

        PrimaryPageActivity primary = Robolectric.buildActivity(PrimaryPageActivity.class, intent).setup().get();
        JournalTable row = onlyRow(primary);
        assertEquals("S", row.getPaymentType());
        // The journal keeps today in MiriUtil.getTodaysDate's form, not the intent's MM/dd/yyyy
        // text.
        assertEquals(MiriUtil.getTodaysDate(), row.getSelecteddate());
    }

    /** The dates the seek bar offers, read from its label at every position. */
    private static List<String> seekBarDates(PaymentActivity payment) {
        SeekBar seekBar = (SeekBar) payment.findViewById(R.id.seekBar1);
        List<String> dates = new ArrayList<String>();
        // Steps from 0 through getMax inclusive, reading the label after each setProgress, so the
        // list holds getMax()+1 dates, one per position.
        for (int i = 0; i <= seekBar.getMax(); i++) {
            seekBar.setProgress(i);
            dates.add(text(payment, R.id.tv_recurring).substring(PREFIX.length()));
        }
        return dates;
    }

    @Test
    public void recurringSubmitOpensPrimaryPageForTheChosenDateAndJournalsR() throws Exception {
        PaymentActivity payment = openPaymentScreen();
        payment.onClickRecurringPayment(null);
        SeekBar seekBar = (SeekBar) payment.findViewById(R.id.seekBar1);
        // The seek bar is checked as shown only after the recurring button has been pressed.
        assertTrue(seekBar.isShown());
        Calendar dayBeforeExpiry = Calendar.getInstance();
        dayBeforeExpiry.setTime(new SimpleDateFormat("MM/dd/yyyy").parse(MiriUtil.getCardExpiryDatePref(payment)));
        // The default label ends with the day before the card's expiry; for an expiry on the first
        // of a month, that is the last day of the month before.
        dayBeforeExpiry.add(Calendar.DATE, -1);
        assertTrue(text(payment, R.id.tv_recurring).endsWith(format(dayBeforeExpiry.getTime(), "MM/dd/yyyy")));

        // Position 1 is chosen, and the date it labels becomes the expected SELECTED_DATE.
        seekBar.setProgress(1);
        String chosen = text(payment, R.id.tv_recurring).substring(PREFIX.length());
        payment.onSubmit(null);

        Intent intent = next(payment, PrimaryPageActivity.class);
        assertEquals("CARD_R", intent.getStringExtra("PRIMARY_TYPE"));
        assertEquals(chosen, intent.getStringExtra("SELECTED_DATE"));
        PrimaryPageActivity primary = Robolectric.buildActivity(PrimaryPageActivity.class, intent).setup().get();
        JournalTable row = onlyRow(primary);
        assertEquals("R", row.getPaymentType());
        // The journal stores the chosen date as MM.dd.yy, so the label's MM/dd/yyyy text is parsed
        // and reformatted before the comparison.
        assertEquals(format(new SimpleDateFormat("MM/dd/yyyy").parse(chosen), "MM.dd.yy"), row.getSelecteddate());
    }

    @Test
    public void afterARecurringPaymentANewPaymentScreenHidesTheRecurringControls() {
        PaymentActivity first = openPaymentScreen();
        first.onClickRecurringPayment(null);
        // Submits at the default position, the day before expiry, and the start is popped so the
        // second login begins with an empty queue.
        first.onSubmit(null);
        next(first, PrimaryPageActivity.class);

        PaymentActivity payment = openPaymentScreen();
        // The fresh payment screen opened after a recurring payment must keep the seek bar and the
        // submit button hidden.
        assertFalse(payment.findViewById(R.id.seekBar1).isShown());
        assertFalse(payment.findViewById(R.id.submit).isShown());
    }

    @Test
    public void recurringDatesAreAscendingMonthEndsUpToTheDayBeforeExpiry() throws Exception {
        PaymentActivity payment = openPaymentScreen();
        payment.onClickRecurringPayment(null);
        List<String> dates = seekBarDates(payment);

        Calendar expiry = Calendar.getInstance();
        expiry.setTime(new SimpleDateFormat("MM/dd/yyyy").parse(MiriUtil.getCardExpiryDatePref(payment)));
        expiry.add(Calendar.DATE, -1);
        // The last seek bar position always labels the day before expiry.
        assertEquals(format(expiry.getTime(), "MM/dd/yyyy"), dates.get(dates.size() - 1));
        Calendar day = Calendar.getInstance();
        // Starting from now means the first offered date must lie in the future.
        Date previous = new Date();
        for (String date : dates.subList(0, dates.size() - 1)) {
            day.setTime(new SimpleDateFormat("MM/dd/yyyy").parse(date));
            // Every date but the last must be its month's final day; for February that is the 28th
            // or the 29th, depending on the year.
            assertEquals(date, day.getActualMaximum(Calendar.DAY_OF_MONTH), day.get(Calendar.DAY_OF_MONTH));
            // Strictly later than the date before it, so the dates ascend with no repeats.
            assertTrue(date + " not after the one before", day.getTime().after(previous));
            previous = day.getTime();
        }
        // The last month end must still fall before the day before expiry.
        assertTrue(expiry.getTime().after(previous));
    }

    @Test
    public void nfcPaymentLoadsTheCardJournalsNAndCountsDown() {
        final PaymentActivity payment = openPaymentScreen();
        setNfc(payment, true);
        payment.onClickNFC(null);
        // The NFC screen's start may arrive after the click returns, so the test waits until a
        // start is queued; peeking leaves it in place for next to pop.
        waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);

        Intent intent = next(payment, NFCPayment.class);
        assertEquals("CARD_N", intent.getStringExtra("PRIMARY_TYPE"));
        ActivityController<NFCPayment> controller = Robolectric.buildActivity(NFCPayment.class, intent).setup();
        NFCPayment nfc = controller.get();
        // Once the NFC screen is set up, a new PaymentService answers the command with a reply
        // whose first byte is 0x70.
        byte[] record = new PaymentService().processCommandApdu(READ_RECORD, null);
        assertEquals(0x70, record[0]);
        assertEquals("N", onlyRow(nfc).getPaymentType());
        assertEquals("Please hold the device near Terminal", dialogMessage());
        // Running the main looper three seconds lets the countdown tick, after which the timer
        // label reads New Number in, a count and s.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(text(nfc, R.id.tv_timer).matches("New Number in [0-9]+s"));

        // Pausing and stopping the screen unloads the card, so the same command then gets a
        // two-byte reply, and restarting loads it again.
        controller.pause().stop();
        record = new PaymentService().processCommandApdu(READ_RECORD, null);
        assertEquals("leaving the screen unloads the card", 2, record.length);
        controller.restart().start().resume();
        assertEquals("returning loads it again", 0x70, new PaymentService().processCommandApdu(READ_RECORD, null)[0]);
    }

    @Test
    public void nfcOffShowsTheSwitchOnDialogAndStartsNothing() {
        PaymentActivity payment = openPaymentScreen();
        setNfc(payment, false);
        payment.onClickNFC(null);
        // Idling the main looper lets the switch-on dialog appear before its message is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialogMessage(), dialogMessage().startsWith("Please Switch On NFC"));
        // With NFC off, the click must start no screen at all.
        assertNull(shadowOf(payment).getNextStartedActivity());
    }

    @Test
    public void cardQrScreenNfcOpensTheNfcPayment() {
        MiriIntroActivity intro = Robolectric.setupActivity(MiriIntroActivity.class);
        shadowOf(intro.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TestSupport.storeAccount(intro);
        // R.id.button1 logs in to the card QR screen instead of the payment screen.
        PasswordActivity login = TestSupport.login(TestSupport.PASSWORD, R.id.button1);
        final MiriCardQRCodeActivity qr = Robolectric.buildActivity(MiriCardQRCodeActivity.class,
                next(login, MiriCardQRCodeActivity.class)).setup().get();
        forgetStarts(qr);
        setNfc(qr, true);
        // The QR screen's NFC button leads to the same NFCPayment screen with the CARD_N type as
        // the payment screen's NFC path.
        qr.NFCClick(null);
        waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);

        assertEquals("CARD_N", next(qr, NFCPayment.class).getStringExtra("PRIMARY_TYPE"));
    }
}
