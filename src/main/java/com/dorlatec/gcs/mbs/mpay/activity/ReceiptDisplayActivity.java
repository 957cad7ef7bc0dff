/*
 * Shows the receipt text of the JournalTable passed in the scan_result extra, and closes when the
 * close button is pressed.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;

public class ReceiptDisplayActivity extends MiriBasicActivity {

    private TextView tvData;
    private Button btnClose;
    private String data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_display);
        // The scan_result extra is cast to JournalTable, and its receipt string is read once and
        // shown as is.
        data = ((JournalTable) getIntent().getExtras().get("scan_result")).getReceipt();

        relativeLayout = (RelativeLayout) findViewById(R.id.page_three_id);

        setDimensions(relativeLayout);

        tvData = (TextView) findViewById(R.id.tv_receipt_data);
        tvData.setText(data);

        btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one.
                ReceiptDisplayActivity.this.finish();
            }
        });
    }
}
