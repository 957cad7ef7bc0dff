/*
 * Shows the generated number as a set of pages. Page 0 is the primary view, the middle pages show
 * panels from the table, and for types other than CARD_R a final page shows a QR code. primaryType
 * comes from the PRIMARY_TYPE extra and defaults to ID; CARD_R drops the QR page and hides both QR
 * views. For card products, onCreate also writes a journal entry with the payment type, date,
 * time, AES-encrypted dynamic number and selected date, then starts the timer. presentPageNumber
 * and maxNumberOfPages are shared by the arrow, QR and resume handlers, and setPageHtml redraws
 * the current page.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.callback.PrimaryPageTimerCallBack;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.AESHelper;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class PrimaryPageActivity extends MiriBasicActivity {
    private MiriTable table;

    private JournalTable miriJournalVo;

    private ImageView qrCodeImg;

    private ImageView qr_code_layout;

    private ImageView rightButton;

    private ImageView leftButton;

    private Context context;

    /**
     * Stays a single space if encryption fails, and that value is what gets journaled.
     */
    private String aes_cardnumber = " ";

    /**
     * The selected date in MM.dd.yy form; stays null if parsing fails.
     */
    private String formattedselected;

    private String currentDate;

    private String currentTime;

    private String primaryType;

    /**
     * Zero-based page index; the label shows it plus one.
     */
    private int presentPageNumber = 0;

    private Button tv_page_number;

    /**
     * The additional page count plus one for CARD_R, or plus two otherwise, where the extra page
     * is the QR page.
     */
    private int maxNumberOfPages;

    private TextView tv_timer;

    private Button create_new_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.primary);

        context = this;

        relativeLayout = (RelativeLayout) findViewById(R.id.page_three_id);
        webView = (WebView) findViewById(R.id.webview);
        qr_code_layout = (ImageView) findViewById(R.id.qr_code_layout);
        qrCodeImg = (ImageView) findViewById(R.id.qr_image);

        table = (MiriTable) getIntent().getExtras().get("MIRI_TABLE");
        primaryType = getIntent().getStringExtra("PRIMARY_TYPE");

        if (primaryType == null)
            primaryType = "ID";

        rightButton = (ImageView) findViewById(R.id.right);
        leftButton = (ImageView) findViewById(R.id.left);
        tv_page_number = (Button) findViewById(R.id.numberPicker);
        tv_timer = (TextView) findViewById(R.id.tv_timer);
        create_new_btn = (Button) findViewById(R.id.bt_create_new);

        if (primaryType.equals("CARD_R")) {

            qrCodeImg.setVisibility(View.INVISIBLE);
            qr_code_layout.setVisibility(View.INVISIBLE);
        }

        // Any running timer is stopped here; a new one is started at the end of onCreate.
        MiriUtil.stopTimer();

        MiriUtil.bifurcatePages(table, 0);

        if (table != null) {
            setDimensions(webView, relativeLayout, table, "Primary");

            MiriProduct product = table.getMiriProduct();
            Log.e("PrimaryPage- Product ", "" + product);

            if (product.equals(MiriProduct.MiriCard)) {
                // SELECTED_DATE arrives as MM/dd/yyyy and is stored with dots and a two-digit
                // year.
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                SimpleDateFormat format1 = new SimpleDateFormat("MM.dd.yy");
                try {
                    formattedselected = format1.format(format.parse(getIntent()
                            .getStringExtra("SELECTED_DATE")));
                } catch (ParseException e) {

                }

                // The dynamic number is passed to AESHelper.encrypt with the CARD_NUMBER argument;
                // on failure the stack trace is printed and the placeholder stays.
                try {
                    aes_cardnumber = AESHelper.encrypt(
                            "CARD_NUMBER",
                            table.getMiriDynamicNumber());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                currentDate = MiriUtil.getTodaysDate();
                currentTime = MiriUtil.getCurrentTime();

                miriJournalVo = new JournalTable();

                // Only CARD_R is journaled as R; every other type, including CARD_S and CARD_N, is
                // journaled as S.
                miriJournalVo.setPaymentType(primaryType.equals("CARD_R") ? "R" : "S");
                miriJournalVo.setDatev(currentDate);
                miriJournalVo.setBinValue(aes_cardnumber);
                miriJournalVo.setTimev(currentTime);
                miriJournalVo.setSelecteddate(formattedselected);

                SqlHandler sqlHandler = new SqlHandler(this, SqlDbHelper.class);

                MiriDatabase.updateData(TABLE.JOURNAL_DB, miriJournalVo,
                        sqlHandler);
            }

            int sizeShift = table.getAdditionalPagesCount();

            // With 3 additional pages, CARD_R has 4 pages (primary plus 3 panels) and other types
            // have 5, the fifth being the QR page.
            if (primaryType.equals("CARD_R")) {
                maxNumberOfPages = sizeShift + 1;
            } else {
                maxNumberOfPages = sizeShift + 2;
            }

            tv_page_number.setText("1" + " of " + maxNumberOfPages);

            PrimaryPageTimerCallBack timerCallBack = new PrimaryPageTimerCallBack(PrimaryPageActivity.this, tv_timer, create_new_btn);
            // The timer length passed is the remaining months multiplied by 1000, and the callback
            // receives tv_timer and create_new_btn.
            MiriUtil.startTimer(table.getRemainingMonths() * 1000, PrimaryPageActivity.this, null, timerCallBack);

        }// End of if

    }// End of onCreate()

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the page label on return, for example from SupportActivity.
        tv_page_number.setText((presentPageNumber + 1) + " of " + maxNumberOfPages);

        tv_page_number.setVisibility(View.VISIBLE);
    }

    /**
     * Implementation for onClick of Info button
     */
    public void onClickInfo(View v) {
        Intent intent = new Intent(this, SupportActivity.class);
        intent.putExtra("MIRI_TABLE", table);
        startActivity(intent);

    }

    /**
     * Implementation for onClick of Qr code image
     */
    public void onClickQr(View v) {

        // Jumps straight to the last page; for CARD_R that page is the last panel, not a QR page.
        presentPageNumber = (maxNumberOfPages - 1);

        tv_page_number.setText((presentPageNumber + 1) + " of " + maxNumberOfPages);

        setPageHtml();

    }

    /**
     * Implementation for onClick of Home button
     */
    public void onHomeClick(View v) {
        finish();

        Intent i = new Intent(this, PasswordActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }

    /**
     * Implementation for onClick of Create_New button
     */
    public void onClickCreateNew(View v) {
        onHomeClick(v);
    }

    /**
     * Implementation of onClick of Right button
     */
    public void onClickRight(View v) {

        // Advances only while a next page exists; the label is refreshed either way.
        if (presentPageNumber + 1 < maxNumberOfPages) {
            presentPageNumber++;

            setPageHtml();
        }

        tv_page_number.setText((presentPageNumber + 1) + " of " + maxNumberOfPages);
    }

    /**
     * Implementation of onClick of Left button
     */
    public void onClickLeft(View v) {

        // Steps back only above page 0, so the index never goes negative.
        if (presentPageNumber > 0) {
            presentPageNumber--;

            setPageHtml();
        }

        tv_page_number.setText((presentPageNumber + 1) + " of " + maxNumberOfPages);
    }

    /**
     * Redraws for presentPageNumber. It first chooses which QR view is visible, then sets the
     * arrow images, the timer and Create New visibility, and which layout setDimensions loads.
     */
    private void setPageHtml() {
        if (table != null) {

            if (primaryType.equals("CARD_R")) {

                qrCodeImg.setVisibility(View.INVISIBLE);
                qr_code_layout.setVisibility(View.INVISIBLE);

            } else if ((presentPageNumber) > table.getAdditionalPagesCount()) {

                qrCodeImg.setVisibility(View.VISIBLE);
                qr_code_layout.setVisibility(View.INVISIBLE);

            } else {

                qrCodeImg.setVisibility(View.INVISIBLE);
                qr_code_layout.setVisibility(View.VISIBLE);

            }

            Log.e("PrimaryPage", "presentPageNumber = " + presentPageNumber + " maxNumberOfPages = " + maxNumberOfPages);
            // Page 0 is the primary view and the only page that shows the timer and the Create New
            // button.
            if (presentPageNumber == 0) {

                tv_timer.setVisibility(View.VISIBLE);
                create_new_btn.setVisibility(View.VISIBLE);
                leftButton.setImageResource(R.drawable.selector_left_disable);

                rightButton.setImageResource(R.drawable.selector_right);

                setDimensions(webView, relativeLayout, table, "Primary");

            } else if (!primaryType.equals("CARD_R")
                    && (presentPageNumber) == (maxNumberOfPages - 1)) {

                tv_timer.setVisibility(View.INVISIBLE);
                create_new_btn.setVisibility(View.INVISIBLE);

                rightButton.setImageResource(R.drawable.selector_right_disable);

                leftButton.setImageResource(R.drawable.selector_left);

                setDimensions(webView, relativeLayout, table, "QRCode");

                generateQRCode(qrCodeImg, table);

            } else if (primaryType.equals("CARD_R")
                    && (presentPageNumber) == (maxNumberOfPages - 1)) {

                tv_timer.setVisibility(View.INVISIBLE);
                create_new_btn.setVisibility(View.INVISIBLE);
                rightButton.setImageResource(R.drawable.selector_right_disable);

                leftButton.setImageResource(R.drawable.selector_left);

                setDimensions(webView, relativeLayout, table, table
                        .getPanelList().get((presentPageNumber) - 1));

                generateQRCode(qrCodeImg, table);

            } else {
                // Middle pages show panel presentPageNumber minus one; for example, page 2 loads
                // getPanelList().get(1).
                rightButton.setImageResource(R.drawable.selector_right);
                leftButton.setImageResource(R.drawable.selector_left);

                tv_timer.setVisibility(View.INVISIBLE);
                create_new_btn.setVisibility(View.INVISIBLE);

                setDimensions(webView, relativeLayout, table, table
                        .getPanelList().get((presentPageNumber) - 1));
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to PasswordActivity with a cleared task instead of the previous screen, and
        // the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            Intent i = new Intent(this, PasswordActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
