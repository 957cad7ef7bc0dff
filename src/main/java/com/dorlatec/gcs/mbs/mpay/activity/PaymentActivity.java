/*
 * Lets a card holder choose single, recurring or NFC payment and hands that choice to MiriGen or
 * MiriNumberGenerator. Each of these gets a PrimaryPageCallBack that names the next screen. For
 * recurring payment, onClickRecurringPayment builds a list of month-end dates that ends no later
 * than the day before the stored card expiry, and a SeekBar position picks one of them as current.
 * The fields cal, current, addMonth and publishDate are shared: onCreate sets publishDate,
 * calculateRecurringDates resets cal and current and fills the two parallel date lists, and
 * onSubmit reads current. Once recurring is chosen, isVisible keeps its controls shown across
 * onResume.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.callback.PrimaryPageCallBack;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriGen;
import com.dorlatec.gcs.mbs.mpay.lib.MiriNumberGenerator;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PaymentActivity extends MiriBasicActivity {

    private SeekBar seekBar;
    private TextView tvrecurring;

    private MiriTable mtable;
    boolean isClicked = false;
    private Activity activity;
    private int months;
    /**
     * Holds the date of the latest recurring entry while the list is built, and afterwards the
     * date picked on the SeekBar; onSubmit passes it on through cal.
     */
    private Date current;
    /**
     * Shared calendar: addRecurringDates computes into it, isReachedExpire compares against it,
     * and onSubmit sets it to current before handing it on.
     */
    private  Calendar cal;
    private String cardnumber;
    private String expiry;
    private String selecteddate = new String();
    private String seekbarDate = "";
    /**
     * The day before the card expiry date, set in onCreate and used as the latest possible
     * recurring date.
     */
    private Date publishDate = null;
    /**
     * Set by isbelowhalfMonth: 1 when fewer than 15 days remain in this month, else 0. It shifts
     * the bounds of the monthly steps by one.
     */
    int addMonth = 0;
    /**
     * Parallel lists with one entry per SeekBar position: MM/dd/yyyy text for the label and the
     * matching Date for current.
     */
    List<String> strrecurringDatesList = new ArrayList<String>();
    List<Date> recurringDatesList = new ArrayList<Date>();
    private NfcAdapter adapter;
    private Button submit;
    private Button nfc;
    /**
     * Set true when recurring is chosen on this screen; onResume hides the recurring controls
     * only while it is false.
     */
    private boolean isVisible;
    private static String paymentType;
    /**
     * True when no months remain before expiry; the SeekBar is then disabled and onSubmit hands
     * MiriGen today's date.
     */
    private boolean isRecurringDisable = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment);
        relativeLayout = (RelativeLayout) findViewById(R.id.page_three_id);
        webView = (WebView) findViewById(R.id.webview_bg);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        tvrecurring = (TextView) findViewById(R.id.tv_recurring);
        submit = (Button) findViewById(R.id.submit);
        nfc = (Button) findViewById(R.id.nfcbutton);
        cal = Calendar.getInstance();

        mtable = (MiriTable) getIntent().getExtras().get("MIRI_TABLE");
        activity = this;
        // Without an NFC adapter the NFC button is hidden and disabled.
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        adapter = manager.getDefaultAdapter();

        if (adapter == null) {
            nfc.setVisibility(View.INVISIBLE);
            nfc.setEnabled(false);
        }
        if (mtable != null) {
            setDimensions(webView, relativeLayout, mtable, "SelectPayment");
        }

        // A local calendar shadows the field, so the field cal is left untouched. The stored
        // expiry (MM/dd/yyyy) minus one day becomes publishDate; an expiry on the first of a month
        // gives the last day of the month before.
        Calendar cal = Calendar.getInstance();
        Date convertedDate = convertStrToDate(MiriUtil.getCardExpiryDatePref(this));
        cal.setTime(convertedDate);
        cal.add(Calendar.DATE, -1);
        publishDate = cal.getTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isClicked = false;
        // The recurring controls stay hidden until recurring payment is chosen; isVisible keeps
        // them shown when the screen comes back.
        if (!isVisible) {

            seekBar.setVisibility(View.INVISIBLE);
            tvrecurring.setVisibility(View.INVISIBLE);
            submit.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Counts whole days from now to the last day of this month, at the same time of day and
     * truncated. When fewer than 15 remain it sets addMonth to 1 and returns true. On the 20th of
     * a 31-day month the gap is 11 days, so true; on the 10th it is 21, so false.
     */
    private boolean isbelowhalfMonth() {
        addMonth = 0;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH)); // Gets the last day of month
        cal.getTime();
        long n = getDateDiff(new Date(), cal.getTime(), TimeUnit.DAYS);

        if (n < 15) {
            addMonth = 1;
        }

        return n <= 14;
    }

    /**
     * Subtracts date1 from date2 and converts with truncation, so partial units are dropped and a
     * later date1 gives a negative result.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Appends one month-end date derived from current and makes it the new current. Step i works
     * as follows: 0 keeps this month, below 14+addMonth moves one month, exactly 14+addMonth jumps
     * to the expiry month of the following year, and beyond that moves one year. A date on or
     * after publishDate is replaced by publishDate, the day before expiry, and the series ends
     * there.
     */
    private void addRecurringDates(int i) {
        String strDate = null;

        // Each step starts from the previous entry, so successive calls chain forward month by
        // month.
        cal.setTime(current);
        cal.getTime();
        if (i == 0)
            cal.add(Calendar.MONTH, 0);
        else if (i > 0 && i < (14 + addMonth)) {

            cal.add(Calendar.MONTH, 1);
        }

        if (i == (14 + addMonth))
        {
            // Day 1 is set before the year and month change, so a late day such as 31 cannot roll
            // a shorter month over into the next one; the month end is restored below.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.YEAR, 1);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(publishDate);
            // Date.getMonth is zero-based like Calendar.MONTH, so the expiry month carries over
            // directly.
            cal.set(Calendar.MONTH, cal2.getTime().getMonth());

            int lastDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, lastDate); // Gets the last day of month
            // isReachedExpire reads cal, so the candidate date is checked before it is stored;
            // once it reaches expiry, publishDate is stored in its place.
            if (isReachedExpire()) {
                current = publishDate;
                strDate = MiriUtil.convertDateToStr(current, "MM/dd/yyyy");
                strrecurringDatesList.add(strDate);
                recurringDatesList.add(current);
                return;
            }
            current = cal.getTime();

        } else if (i > (14 + addMonth)) {
            // Calendar.add keeps a month end inside the target month, and the day is then reset to
            // that month's true last day.
            cal.add(Calendar.YEAR, 1);
            int lastDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, lastDate); // Gets the last day of month
            if (isReachedExpire()) {
                current = publishDate;
                strDate = MiriUtil.convertDateToStr(current, "MM/dd/yyyy");
                strrecurringDatesList.add(strDate);
                recurringDatesList.add(current);
                return;
            }
            current = cal.getTime();

        } else {

            int lastDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, lastDate); // Gets the last day of month

            if (isReachedExpire()) {
                current = publishDate;
                strDate = MiriUtil.convertDateToStr(current, "MM/dd/yyyy");
                strrecurringDatesList.add(strDate);
                recurringDatesList.add(current);
                return;
            }
            current = cal.getTime();

        }

        strDate = MiriUtil.convertDateToStr(current, "MM/dd/yyyy");
        strrecurringDatesList.add(strDate);
        recurringDatesList.add(current);

    }

    /**
     * True when publishDate is on or before the time in cal. publishDate is parsed at midnight and
     * cal carries the current time of day, so a candidate on the publishDate day counts as
     * reached.
     */
    private boolean isReachedExpire() {
        if (publishDate.compareTo(cal.getTime()) == -1 ||
                publishDate.compareTo(cal.getTime()) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Parses MM/dd/yyyy. Any exception is printed and null is returned. SimpleDateFormat is
     * lenient by default, so an out-of-range day rolls over instead of failing.
     */
    public Date convertStrToDate(String givenDateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date date = null;
        try {
            date = sdf.parse(givenDateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    private void calculateRecurringDates() {
        // Both lists are rebuilt from today, so repeated taps do not append to an old series.
        recurringDatesList.clear();
        strrecurringDatesList.clear();

        cal = Calendar.getInstance();
        current = cal.getTime();

        /** Calculate the remaining months between the card expiry date and today */
        MiriUtil.updateRemainingMonths(mtable, convertStrToDate(MiriUtil.getCardExpiryDatePref(this)));
        // With no remaining months, the recurring choice collapses to the stored expiry date.
        if (mtable.getRemainingMonths() != 0) {
            isbelowhalfMonth();
            int incrementNo = mtable.getRemainingMonths();
            // The loop bound allows up to 14 monthly steps, then one yearly step per 12 remaining
            // months. With 30 remaining months and addMonth 0 it is 13 + 0 + 30/12 = 15. Step 0 is
            // this month, 1 to 13 are monthly, 14 jumps to the expiry month next year and 15 adds
            // one more year, unless expiry is reached first.
            if (mtable.getRemainingMonths() >= (14 + addMonth)) {
                incrementNo = 13 + addMonth + incrementNo / 12;
            }

            int i = 0;
            do {

                // Step 0 adds this month only when at least 15 days remain. Otherwise the series
                // starts next month and addMonth 1 extends the monthly range to step 14, so either
                // way at most 14 monthly entries are made.
                if (i == 0 && !isbelowhalfMonth()) {
                    addRecurringDates(i);

                } else if (i > 0) {
                    addRecurringDates(i);
                }
            } while (++i <= incrementNo && !isReachedExpire());

            int count = strrecurringDatesList.size();
            // The maximum position is the last list index, and the thumb starts there, on the date
            // closest to expiry.
            seekBar.setMax(count - 1);
            seekBar.setProgress(seekBar.getMax());
            seekbarDate = MiriUtil.convertDateToStr(publishDate, "MM/dd/yyyy");
        } else {

            String date = MiriUtil.getCardExpiryDatePref(this);
            seekbarDate = date;
            tvrecurring.setText("Recurring Payment for a SINGLE MERCHANT until " + date);
            seekBar.setClickable(false);
            seekBar.setFocusable(false);
            seekBar.setEnabled(false);
            isRecurringDisable = true;

            // current becomes the end of this month; onSubmit copies it into cal before it builds
            // the callback.
            int lastDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, lastDate); // Gets the last day of month
            current = cal.getTime();

        }

    }


    public void setSeekBar() {

        calculateRecurringDates();
    }

    /**
     * OnClick of Recurring Payment Button
     */
    public void onClickRecurringPayment(View v) {
        paymentType = "R";

        // isVisible stops onResume from hiding these controls again.
        isVisible = true;
        nfc.setVisibility(View.INVISIBLE);
        nfc.setEnabled(false);
        seekBar.setVisibility(View.VISIBLE);
        tvrecurring.setVisibility(View.VISIBLE);
        submit.setVisibility(View.VISIBLE);
        // Progress is an index into both lists, so each list must hold seekBar max plus one
        // entries. The listener is attached before setSeekBar, so when setProgress there moves the
        // thumb, the label and current are filled at once.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                String date = strrecurringDatesList.get(progress);
                seekbarDate = date;
                tvrecurring.setText("Recurring Payment for a SINGLE MERCHANT until " + date);
                selecteddate = date;
                current = recurringDatesList.get(progress);

            }
        });
        setSeekBar();

    }

    /**
     * OnClick of  Submit Button
     */
    public void onSubmit(View v) {
        isClicked = true;
        cal.setTime(current);
        // The callback keeps this cal object, set to current. In the disabled branch the field is
        // then replaced by a new calendar for today, which only MiriGen sees.
        PrimaryPageCallBack callBack = new PrimaryPageCallBack(activity, PrimaryPageActivity.class, "CARD_R", cal);
        isClicked = true;
        if (!isRecurringDisable) {

            cal.setTime(current);
            Log.e("MiriNumberGenerator", "========" + current + " , " + null);
            // The password extra from the launching intent is passed through together with the
            // table.
            MiriGen miriGen = new MiriGen(PaymentActivity.this, getIntent().getStringExtra("pwd"), mtable, true, cal, true, MiriProduct.MiriCard, callBack);
            miriGen.executeMiri();
        } else {
            cal = Calendar.getInstance();
            MiriGen miriGen = new MiriGen(PaymentActivity.this, getIntent().getStringExtra("pwd"), mtable, true, cal, true, MiriProduct.MiriCard, callBack);
            miriGen.executeMiri();
        }
    }

    /**
     * OnClick of Single Payment Button
     */
    public void onClickSinglePayment(View v) {
        paymentType = "S";

        isClicked = true;
        // Single payment gives the callback no date and gives MiriGen today's calendar.
        PrimaryPageCallBack callBack = new PrimaryPageCallBack(activity, PrimaryPageActivity.class, "CARD_S", null);
        MiriGen miriGen = new MiriGen(PaymentActivity.this, getIntent().getStringExtra("pwd"), mtable, true, Calendar.getInstance(), true, MiriProduct.MiriCard, callBack);

        miriGen.executeMiri();
    }

    /**
     * OnClick of NFC  Button
     */
    public void onClickNFC(View v) {


        // The dialog does not block, so the check below runs at once and still finds NFC off; the
        // user must tap again after switching it on.
        if (adapter.isEnabled() == false) {

            AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);

            builder.setTitle("Info");
            builder.setMessage("Please Switch On NFC , and press back ");
            builder.setPositiveButton("Turn On", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // ACTION_NFC_SETTINGS exists from API 16; older devices get the wireless
                    // settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(i);
                    }
                }
            });
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

        }
        if (adapter != null) {
            if (adapter.isEnabled()) {
                paymentType = "N";

                isClicked = true;
                // This callback routes to NFCPayment rather than the primary page.
                PrimaryPageCallBack callBack = new PrimaryPageCallBack(activity, NFCPayment.class, "CARD_N", null);
                MiriNumberGenerator num = new MiriNumberGenerator(PaymentActivity.this, MiriProduct.MiriCard, mtable, "SelectPayment", true, null, true, callBack);
                num.execute();


            }
        }

    }


    /**
     * OnClick of Info button
     */
    public void onClickInfo(View v) {
        Intent intent = new Intent(activity, SupportActivity.class);
        intent.putExtra("MIRI_TABLE", mtable);
        intent.putExtra("CALLER_TYPE", "CARD");
        Log.e("AC no", "" + mtable.getAccountNumber());
        activity.startActivity(intent);

    }


    /**
     * OnClick of Home Button
     */
    public void onClickHome(View v) {
        finish();
        Intent i = new Intent(activity, PasswordActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
        // PasswordActivity starts alone.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

}
