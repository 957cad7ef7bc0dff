/*
 * Loads the journal rows whose paymentType is Q and shows one line per row with its date and
 * receipt text. A tap opens ReceiptDisplayActivity with the tapped row under the extra
 * scan_result. The adapter's lines and the list the click handler reads are built in the same
 * order, so a tapped position indexes the matching row.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
 * The stored receipts (journal rows of type Q, saved by ScanActivity). A tap opens the receipt.
 */
public class ListReceiptActivity extends MiriBasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_page);
        ListView listView = (ListView) findViewById(R.id.list);
        setDimensions(listView);

        // The filter is one column/value pair, paymentType equal to Q, passed as two
        // single-element lists.
        List rows = MiriDatabase.getTableData(TABLE.JOURNAL_DB, this, SqlDbHelper.class,
                Collections.singletonList("paymentType"), Collections.singletonList("Q"));
        // A null result is taken as no rows, so the screen shows an empty list instead of failing
        // in the loop.
        final List<JournalTable> receipts = rows == null ? new ArrayList<JournalTable>() : rows;
        List<String> lines = new ArrayList<String>();
        for (JournalTable receipt : receipts) {
            // Each line is the row's date and receipt joined by two spaces, and line i always
            // comes from receipts.get(i).
            lines.add(receipt.getDatev() + "  " + receipt.getReceipt());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ListReceiptActivity.this, ReceiptDisplayActivity.class);
                // The whole row travels as the extra, so JournalTable has to be a type an Intent
                // can carry (Serializable or Parcelable).
                intent.putExtra("scan_result", receipts.get(position));
                startActivity(intent);
            }
        });
    }
}
