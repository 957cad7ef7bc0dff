/*
 * Lists every journal row that is not a receipt, one text line per row with its date, time,
 * payment type and selected date. The screen only displays the rows and sets no click handling.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The payment journal: every row but the receipts (S single, R recurring, N NFC), with its date,
 * time, type and the date the payment was made for.
 */
public class ListjournalActivity extends MiriBasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_page);
        ListView listView = (ListView) findViewById(R.id.list);
        setDimensions(listView);

        // The same query as ListReceiptActivity on the same paymentType column, with the value !=Q
        // where that screen passes Q.
        List rows = MiriDatabase.getTableData(TABLE.JOURNAL_DB, this, SqlDbHelper.class,
                Collections.singletonList("paymentType"), Collections.singletonList("!=Q"));
        List<String> lines = new ArrayList<String>();
        // A null result leaves lines empty, so the adapter shows an empty list.
        if (rows != null) {
            for (Object row : rows) {
                // The raw List is cast row by row, so a row of any other type would throw
                // ClassCastException here.
                JournalTable payment = (JournalTable) row;
                lines.add(payment.getDatev() + "  " + payment.getTimev() + "  " + payment.getPaymentType()
                        + "  " + payment.getSelecteddate());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }
}
