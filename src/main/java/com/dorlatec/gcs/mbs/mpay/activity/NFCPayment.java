/*
 * Keeps a card available for NFC payment while this screen is visible. onCreate starts
 * PaymentService and, for the CARD_N primary type, copies the card number, name, CVV, expiry and
 * account number from the MIRI_TABLE extra into AccountStorage. onStop stops the service and nulls
 * the number, name, CVV and expiry, and onRestart restarts it and copies the values again. For a
 * MiriCard product, onCreate also writes a journal row with the encrypted number, date, time and
 * selected date. A MiriUtil countdown shows the seconds until a new number and enables the
 * create-new button when it ends; Home, create-new and Back all open PasswordActivity without
 * finishing this screen.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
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
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.PaymentService;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NFCPayment extends MiriBasicActivity {
    private TextView tv_timer;
    private static Handler h = null;
    private Button create_new_btn;
    private String currentTime;
    private JournalTable miriJournalVo;
    /**
     * Stays a single space when encryption in onCreate fails, and is journaled like that.
     */
    private String aes_cardnumber = " ";
    private String TAG = "NFC Activity";
    private Activity activity;
    private int dateexpiry;
    private String primaryType;
    private String selecteddate1 = new String();
    private String formattedselected;
    private static String userFullName = "";
    private String cardnumber;
    private String paymentType;
    private String currentDate;
    private MiriTable table;
    private RelativeLayout relativeLayout;
    private WebView webView;
    public static CountDownTimer Count;

    @Override
    protected void onStop() {
        super.onStop();
        // Stop card emulation and clear the stored card data
        stopService(new Intent(this, PaymentService.class));
        AccountStorage.setCardNumber(null);
        AccountStorage.setFirstName(null);
        AccountStorage.setCVV(null);
        AccountStorage.setExpiry(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on this screen: card emulation and the card data that onStop cleared come back
        startService(new Intent(this, PaymentService.class));
        // Same CARD_N condition and conversions as onCreate, so the restored values match those
        // cleared in onStop.
        if (table != null && primaryType.trim().equalsIgnoreCase("CARD_N")) {
            AccountStorage.setCardNumber(table.getMiriDynamicNumber().replaceAll("-", "").replaceAll(" ", ""));
            AccountStorage.setFirstName(table.getUserFullName());
            AccountStorage.setCVV(table.getCvv().trim().substring(1));
            AccountStorage.setExpiry(table.getExpiryString().trim().replace("/", "").substring(4, table.getExpiryString().trim().replace("/", "").length()) + table.getDisplayExpiry().substring(0, 2));
            AccountStorage.setAccnum(table.getAccountNumber().trim());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PaymentService runs only while this screen is shown; onStop stops it and onRestart
        // starts it again.
        startService(new Intent(this, PaymentService.class));
        setContentView(R.layout.nfc_miri_id);
        relativeLayout = (RelativeLayout) findViewById(R.id.page_three_id);
        webView = (WebView) findViewById(R.id.webview);
        // The listener consumes long presses and long clicks are disabled, so no selection or
        // context menu appears on the web view.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                return true;
            }
        });
        activity = this;
        webView.setLongClickable(false);
        // getExtras() must not be null; MIRI_TABLE and PRIMARY_TYPE are expected, as
        // MiriCardQRCodeActivity's NFC callback sends them along with SELECTED_DATE.
        table = (MiriTable) getIntent().getExtras().get("MIRI_TABLE");
        primaryType = (String) getIntent().getExtras().get("PRIMARY_TYPE");
        if (table != null) {
            setDimensions(webView, relativeLayout, table, "Primary");
            MiriProduct miriProduct = table.getMiriProduct();
            Log.e("PrimaryPage- Product ", "" + miriProduct);
            // Only MiriCard products are journaled; other products go straight to the prompt and
            // card data.
            if (miriProduct.equals(MiriProduct.MiriCard)) {
                SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
                SimpleDateFormat outputFormat = new SimpleDateFormat("MM.dd.yy");
                // MM/dd/yyyy is reformatted to MM.dd.yy, dropping the century; if parsing fails
                // the exception is ignored and the journal gets a null selected date.
                try {
                    Date date = inputFormat.parse(getIntent().getStringExtra("SELECTED_DATE"));
                    formattedselected = outputFormat.format(date);
                } catch (ParseException ignored) {
                }
                try {
                    // The dynamic number is encrypted under the "CARD_NUMBER" key name before it
                    // is journaled; on failure the stack trace is printed and the initial value
                    // stays.
                    aes_cardnumber = AESHelper.encrypt("CARD_NUMBER", table.getMiriDynamicNumber());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentDate = MiriUtil.getTodaysDate();
                currentTime = MiriUtil.getCurrentTime();
                miriJournalVo = new JournalTable();
                // CARD_N is journaled as "N" and any other primary type as "S".
                miriJournalVo.setPaymentType(primaryType.equals("CARD_N") ? "N" : "S");
                miriJournalVo.setDatev(currentDate);
                miriJournalVo.setBinValue(aes_cardnumber);
                miriJournalVo.setTimev(currentTime);
                miriJournalVo.setSelecteddate(formattedselected);
                SqlHandler handler = new SqlHandler(this, SqlDbHelper.class);
                MiriDatabase.updateData(TABLE.JOURNAL_DB, miriJournalVo, handler);
            }
            // The hold-near-terminal prompt appears for every product, not only MiriCard.
            MiriUtil.showDialog("Please hold the device near Terminal", this);

            if (primaryType.trim().equalsIgnoreCase("CARD_N")) {
                AccountStorage.setCardNumber(table.getMiriDynamicNumber().replaceAll("-", "").replaceAll(" ", ""));
                AccountStorage.setFirstName(table.getUserFullName());
                // substring(1) drops the first character of the trimmed CVV, e.g. a stored 0123
                // becomes 123.
                AccountStorage.setCVV(table.getCvv().trim().substring(1));
                // Removes the slashes, keeps everything from index 4 on and adds the month, so
                // "12/2025" gives "2512" (YYMM, as track 2 data takes it).
                AccountStorage.setExpiry(table.getExpiryString().trim().replace("/", "").substring(4, table.getExpiryString().trim().replace("/", "").length()) + table.getDisplayExpiry().substring(0, 2));
                AccountStorage.setAccnum(table.getAccountNumber().trim());
            }
            tv_timer = (TextView) findViewById(R.id.tv_timer);
            create_new_btn = (Button) findViewById(R.id.bt_create_new);


            // The countdown length is timerMap's entry for the remaining months, else 98000 ms.
            // The callback gets the remaining milliseconds, so 45300 shows "New Number in 45s",
            // while null or -1 marks the end.
            MiriUtil.startTimer(MiriUtil.timerMap.containsKey(table.getRemainingMonths()) ?
                    MiriUtil.timerMap.get(table.getRemainingMonths()) : 98 * 1000, this, null, new MiriCallBackInterface() {
                public void onExecutionCompleted(Object response) {
                    Long remainingMillis = (Long) response;
                    if (remainingMillis != null && remainingMillis != -1) {
                        tv_timer.setText("New Number in " + remainingMillis / 1000 + "s");
                    } else {
                        tv_timer.setText("");
                        create_new_btn.setTypeface(Typeface.DEFAULT_BOLD);
                        create_new_btn.setEnabled(true);
                        MiriUtil.stopTimer();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Opens PrimaryPageActivity with the same table and the SELECTED_DATE extra unchanged; this
     * screen stays underneath, so its onStop ends emulation.
     */
    public void onSubmit(View v) {
        Intent newIntent = new Intent(this, PrimaryPageActivity.class);
        newIntent.putExtra("MIRI_TABLE", table);
        newIntent.putExtra("SELECTED_DATE", getIntent().getStringExtra("SELECTED_DATE"));
        startActivity(newIntent);
    }

    /**
     * Passes the caller tag "CARD" along with the table.
     */
    public void onClickInfo(View v) {
        Intent obj = new Intent(activity, SupportActivity.class);
        obj.putExtra("MIRI_TABLE", table);
        obj.putExtra("CALLER_TYPE", "CARD");
        activity.startActivity(obj);
    }

    /**
     * PasswordActivity opens without finishing this screen. onStop still stops the service and
     * clears the stored card data once it is hidden; onRestart loads them again.
     */
    public void onHomeClick(View v) {
        Intent obj = new Intent(activity, PasswordActivity.class);
        activity.startActivity(obj);
    }

    public void onClickLeft(View v) {
    }

    /**
     * Create-new does exactly what Home does.
     */
    public void onClickCreateNew(View v) {
        onHomeClick(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens PasswordActivity instead; returning true skips the default Back, so this
        // screen is not finished and is only stopped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent obj = new Intent(activity, PasswordActivity.class);
            activity.startActivity(obj);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
