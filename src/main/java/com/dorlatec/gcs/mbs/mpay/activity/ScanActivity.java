/*
 * Shows a scanned result passed in by intent and, when the user saves, records it as a journal
 * entry before returning to the QR code screen. onCreate reads the "scan_result" and
 * "miriCardNumber" extras into fields and shows the scan text. saveDetails builds a JournalTable
 * from those fields with payment type "Q" and today's date, writes it through
 * MiriDatabase.updateData, then starts MiriCardQRCodeActivity and closes this screen. saveDetails
 * therefore relies on onCreate having filled both fields first.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScanActivity extends MiriBasicActivity {

    private TextView textView ;
    private JournalTable miriJournalVo;
    /**
     * Set once in onCreate from the intent and read later by saveDetails; either may be null when
     * its extra was absent.
     */
    private String data, cardNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        textView = (TextView) findViewById(R.id.details);
        Intent intent = getIntent();
        data = intent.getStringExtra("scan_result");
        cardNumber = intent.getStringExtra("miriCardNumber");
        // Logs only whether each extra arrived, never its value.
        Log.e("card number", cardNumber == null ? "absent" : "received");
        Log.e("scan", data == null ? "absent" : "received");
        textView.setText(data);
    }

    private String getTodaysDate(){
        // Create a DateFormatter object for displaying date in specified format.
        Calendar calendar = Calendar.getInstance();
        // Pattern gives two-digit month, day and year separated by dots, using the device clock
        // and the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yy");
        String todayDate = formatter.format(calendar.getTime());
        return todayDate;
    }

    public void saveDetails(View view){
        miriJournalVo = new JournalTable();
        miriJournalVo.setPaymentType("Q");
        miriJournalVo.setDatev(getTodaysDate());
        miriJournalVo.setBinValue(cardNumber);
        miriJournalVo.setReceipt(data);

        // creating a database object to store journal in Miri Database.
        SqlHandler miriSqlhandler = new SqlHandler(this, SqlDbHelper.class);
        // A new handler is created on each save and the entry goes into the journal table.
        MiriDatabase.updateData(TABLE.JOURNAL_DB,miriJournalVo, miriSqlhandler);

        // redirecting user back to Miri QR Code screen
        Intent intent = new Intent(this, MiriCardQRCodeActivity.class);
        startActivity(intent);
        // Finishing here keeps this screen off the back stack, so Back on the QR screen does not
        // return to it.
        finish();
    }

    public void close(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen without saving anything.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
