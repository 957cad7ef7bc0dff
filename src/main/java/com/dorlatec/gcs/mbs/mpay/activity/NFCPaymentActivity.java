/*
 * Another NFC payment screen with the same lifecycle as NFCPayment. PaymentService runs and, for
 * payment type N, AccountStorage holds the card fields only while the screen is visible: onCreate
 * and onRestart set them, and onStop stops the service and clears the number, name, CVV and
 * expiry. It reads MIRI_TABLE, "selecteddate" and "paymentType", and writes a journal row for
 * every payment type with the encrypted dynamic number. When the countdown ends it enables
 * create-new and starts a two-minute timer toward MainActivity; Home, create-new and Back stop the
 * timer and return to MainActivity with CLEAR_TOP.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.AESHelper;
import com.dorlatec.gcs.mbs.mpay.lib.AccountStorage;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.PaymentService;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NFCPaymentActivity extends MiriBasicActivity {
    private TextView tv_timer;
    private Button create_new_btn;
    private MiriTable table;
    private String currentTime;
    private JournalTable miriJournalVo;
    private String currentDate;
    private String aes_cardnumber = " ";
    private String TAG = "NFC Activity";
    /**
     * Holds this activity so the timer callback can pass it to startTimer.
     */
    private Context context;
    private int dateexpiry;
    private String selecteddate1 = new String();
    private String formattedselected;
    private String cardnumber;
    private String paymentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, PaymentService.class));
        context = this;
        setContentView(R.layout.nfc_miri_id);

        // relativeLayout and webView are not declared here, so these are MiriBasicActivity's
        // fields, while NFCPayment uses its own.
        relativeLayout = (RelativeLayout) findViewById(R.id.page_three_id);
        webView = (WebView) findViewById(R.id.webview);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                return true;
            }
        });
        webView.setLongClickable(false);

        // Only setDimensions is guarded; everything after uses table without a check, so callers
        // must send MIRI_TABLE.
        table = (MiriTable) getIntent().getExtras().get("MIRI_TABLE");
        if (table != null) {
            setDimensions(webView, relativeLayout, table, "Primary");
        }
        // The keys here are lower-case "selecteddate" and "paymentType", not the SELECTED_DATE and
        // PRIMARY_TYPE that NFCPayment reads.
        selecteddate1 = getIntent().getStringExtra("selecteddate");
        SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM.dd.yy");
        Date date1 = null;
        // MM/dd/yyyy becomes MM.dd.yy; a date that fails to parse leaves formattedselected null in
        // the journal.
        try {
            date1 = inputFormat.parse(selecteddate1);
            formattedselected = outputFormat.format(date1);
        } catch (ParseException ignored) {
        }
        // Must be non-null: it is trimmed below and in onRestart, and journaled unchanged.
        paymentType = getIntent().getStringExtra("paymentType");
        cardnumber = table.getMiriDynamicNumber();
        MiriUtil.showDialog("Please hold the device near Terminal", this);

        if (paymentType.trim().equalsIgnoreCase("N")) {
            // Dashes and spaces are both removed, as in NFCPayment.
            AccountStorage.setCardNumber(table.getMiriDynamicNumber().replaceAll("-", "").replaceAll(" ", ""));
            AccountStorage.setFirstName(table.getUserFullName().trim());
            // The first character of the trimmed CVV is dropped, as in NFCPayment.
            AccountStorage.setCVV(table.getCvv().trim().substring(1));
            // Removes the slashes, then joins the characters from index 6 on with the first two,
            // so "12/31/2025" gives "2512" (YYMM).
            AccountStorage.setExpiry(table.getExpiryDate().trim().replace("/", "").substring(6, table.getExpiryDate().trim().replace("/", "").length()) + table.getExpiryDate().trim().replace("/", "").substring(0, 2));
            AccountStorage.setAccnum(table.getAccountNumber().trim());
        }
        dateexpiry = table.getDuration();
        try {
            // On failure the stack trace is printed and the single-space initial value is
            // journaled.
            aes_cardnumber = AESHelper.encrypt("CARD_NUMBER", cardnumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentDate = MiriUtil.getTodaysDate();
        currentTime = MiriUtil.getCurrentTime();
        miriJournalVo = new JournalTable();
        // Unlike NFCPayment, the raw paymentType extra is journaled rather than mapped to N or S.
        miriJournalVo.setPaymentType(paymentType);
        miriJournalVo.setDatev(currentDate);
        miriJournalVo.setBinValue(aes_cardnumber);
        miriJournalVo.setTimev(currentTime);
        miriJournalVo.setSelecteddate(formattedselected);
        SqlHandler handler = new SqlHandler(this, SqlDbHelper.class);
        MiriDatabase.updateData(TABLE.JOURNAL_DB, miriJournalVo, handler);

        tv_timer = (TextView) findViewById(R.id.tv_timer);
        create_new_btn = (Button) findViewById(R.id.bt_create_new);

        // Same countdown as NFCPayment: timerMap's entry for the remaining months, else 98000 ms,
        // with null or -1 marking the end.
        MiriUtil.startTimer(MiriUtil.timerMap.containsKey(table.getRemainingMonths()) ?
                MiriUtil.timerMap.get(table.getRemainingMonths() ) : 98 * 1000, this, null, new MiriCallBackInterface() {
            public void onExecutionCompleted(Object response) {
                Long remainingMillis = (Long) response;
                if (remainingMillis != null && remainingMillis != -1) {
                    tv_timer.setText("New Number in " + remainingMillis / 1000 + "s");
                } else {
                    tv_timer.setText("");
                    create_new_btn.setTypeface(Typeface.DEFAULT_BOLD);
                    create_new_btn.setEnabled(true);
                    MiriUtil.stopTimer();
                    // After stopping the countdown, a new 2 * 60 * 1000 = 120000 ms timer toward
                    // MainActivity is started.
                    MiriUtil.startTimer(2*60 * 1000, context, MainActivity.class);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on this screen: card emulation and the card data that onStop cleared come back
        startService(new Intent(this, PaymentService.class));
        // Same condition and conversions as onCreate, so the restored values match those onStop
        // cleared.
        if (paymentType.trim().equalsIgnoreCase("N")) {
            AccountStorage.setCardNumber(table.getMiriDynamicNumber().replaceAll("-", "").replaceAll(" ", ""));
            AccountStorage.setFirstName(table.getUserFullName().trim());
            AccountStorage.setCVV(table.getCvv().trim().substring(1));
            AccountStorage.setExpiry(table.getExpiryDate().trim().replace("/", "").substring(6, table.getExpiryDate().trim().replace("/", "").length()) + table.getExpiryDate().trim().replace("/", "").substring(0, 2));
            AccountStorage.setAccnum(table.getAccountNumber().trim());
        }
    }

    /**
     * Whenever the screen is hidden, whether by Home, Back or another activity, emulation stops
     * and AccountStorage's number, name, CVV and expiry are nulled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopService(new Intent(this, PaymentService.class));
        AccountStorage.setCardNumber(null);
        AccountStorage.setFirstName(null);
        AccountStorage.setCVV(null);
        AccountStorage.setExpiry(null);
    }
    /**
     * Passes the lower-case selecteddate extra on under SELECTED_DATE, the key NFCPayment also
     * sends to PrimaryPageActivity.
     */
    public void onSubmit(View v) {
        Intent newIntent = new Intent(this, PrimaryPageActivity.class);
        newIntent.putExtra("MIRI_TABLE", table);
        newIntent.putExtra("SELECTED_DATE", getIntent().getStringExtra("selecteddate"));
        startActivity(newIntent);
    }

    /**
     * Unlike the other screens, no CALLER_TYPE extra is sent.
     */
    public void onClickInfo(View v) {
        Intent obj = new Intent(this, SupportActivity.class);
        obj.putExtra("MIRI_TABLE", table);
        startActivity(obj);
    }

    /**
     * Stops MiriUtil's timer, finishes this screen, then brings MainActivity forward; CLEAR_TOP
     * removes any activities above an existing MainActivity instance.
     */
    public void onHomeClick(View v) {
        MiriUtil.stopTimer();
        finish();
        Intent obj = new Intent(this, MainActivity.class);
        obj.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(obj);
    }

    public void onClickLeft(View v) {
    }

    public void onClickCreateNew(View v) {
        onHomeClick(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is replaced by the same move to MainActivity without finish(); CLEAR_TOP still
        // removes this screen if it sits above an existing MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MiriUtil.stopTimer();
            Intent obj = new Intent(this,MainActivity.class);
            obj.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(obj);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
