/*
 * Shows the primary card held by MiriUtil.miriObject, with holder name, display number, security
 * code, expiry and a QR image, and offers two ways to pay from it. A scanned code is passed with
 * the card's dynamic number to ScanActivity, and this screen then finishes; the code comes either
 * from the ZXing IntentIntegrator through onActivityResult or from the ZXingScannerView result
 * handler. The NFC button first checks that NFC is switched on. It then runs MiriNumberGenerator
 * and opens NFCPayment from its callback with the table it returns. The table field is read once
 * in onCreate and may be null, in which case the display and QR steps are skipped.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;
import com.dorlatec.gcs.mbs.mpay.lib.MiriNumberGenerator;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class MiriCardQRCodeActivity extends MiriBasicActivity implements ZXingScannerView.ResultHandler {
    private ImageView imageView;
    private TextView mirinumber;
    private TextView cvv;
    private TextView expiry_date;
    private TextView tv_name_on_card;
    /**
     * Request code for the camera permission asked for in onCreate.
     */
    private static final Integer CAMERA = 0x5;
    private ZXingScannerView mScannerView;
    private Activity activity;
    private MiriTable table;
    private Button nfc;
    private NfcAdapter adapter;
    /**
     * Opaque white and black in ARGB form, with the alpha byte set to FF.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        // webView and relativeLayout are not declared here, so they are fields of
        // MiriBasicActivity; setDimensions sizes them for the card when there is one.
        webView = (WebView) findViewById(R.id.webview);
        relativeLayout = (RelativeLayout) findViewById(R.id.page_qr_code);
        // May be null when there is no primary product; the display steps below check for that,
        // while bifurcatePages and NFCClick receive it as is.
        table = MiriUtil.miriObject.getPrimaryMiriProduct();

        int position = 0;
        MiriUtil.bifurcatePages(table, position);
        if (table != null) {
            setDimensions(webView, relativeLayout, table, "QRCode");
        }
        imageView = (ImageView) findViewById(R.id.qr_image);
        mirinumber = (TextView) findViewById(R.id.mirinumber);
        cvv = (TextView) findViewById(R.id.cvv);
        expiry_date = (TextView) findViewById(R.id.expiry_date);
        tv_name_on_card = (TextView) findViewById(R.id.tv_name_on_card);


        nfc = (Button) findViewById(R.id.qrnfc);
        activity = this;
        relativeLayout = (RelativeLayout) findViewById(R.id.page_qr_code);
        askForPermission(Manifest.permission.CAMERA, CAMERA);

        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        // Stays null on hardware without NFC; NFCClick reads this field, and the check below
        // disables its button in that case.
        adapter = manager.getDefaultAdapter();
        // Devices without NFC hide the NFC payment button
        if (adapter == null) {
            nfc.setVisibility(View.INVISIBLE);
            nfc.setEnabled(false);
        }
        if (table != null) {
            table.getExpiryString().trim().replace("/", "").substring(4, table.getExpiryString().trim().replace("/", "").length());
            tv_name_on_card.setText(table.getUserFullName().trim());
            // Dashes become spaces before MiriUtil.getDynamicNumber formats the number, so
            // 1234-5678 reaches it as 1234 5678.
            mirinumber.setText(MiriUtil.getDynamicNumber(table.getMiriDynamicNumber().replaceAll("-", " ")));
            // Html.fromHtml renders only the bold label; the stored values are appended unchanged.
            cvv.setText(Html.fromHtml("<b>SECURITY CODE: </b>" + table.getCvv()));
            expiry_date.setText(Html.fromHtml("<b>VALID THRU: </b>" + table.getDisplayExpiry()));
            // generateQRCode is inherited and draws the card's QR image into imageView.
            generateQRCode(imageView, table);
        }
    }

    /**
     * Requests the permission under requestCode only when it is not yet granted; the result
     * arrives through the activity's permission callback.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(MiriCardQRCodeActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MiriCardQRCodeActivity.this, permission)) {
                ActivityCompat.requestPermissions(MiriCardQRCodeActivity.this, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(MiriCardQRCodeActivity.this, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * Opens SupportActivity with the table, which may be null, and the caller tag "QRActivity".
     */
    public void onClickInfo(View v) {
        Intent obj = new Intent(this, SupportActivity.class);
        obj.putExtra("MIRI_TABLE", table);
        obj.putExtra("CALLER_TYPE", "QRActivity");
        startActivity(obj);
    }

    /**
     * Finishes this screen and starts PasswordActivity with NEW_TASK and CLEAR_TASK, which empties
     * the task first so Back cannot reach the card screen again.
     */
    public void onHomeClick(View v) {
        finish();
        Intent intent = new Intent(this, PasswordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Starts the ZXing scanner activity; its result comes back through onActivityResult.
     */
    public void onClickScan(View view) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(MiriCardQRCodeActivity.this);
        scanIntegrator.initiateScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not ZXing scans, and those go to
        // the base class; null contents inside a scan result mean the scan was cancelled.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            if (scanningResult.getContents() == null) {
                Toast toast = Toast.makeText(MiriCardQRCodeActivity.this,
                        "Cancelled", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(MiriCardQRCodeActivity.this,
                        "Scanned: " + scanningResult.getContents(), Toast.LENGTH_LONG);
                toast.show();
                Intent obj = new Intent(MiriCardQRCodeActivity.this, ScanActivity.class);
                obj.putExtra("scan_result", scanningResult.getContents());
                // The scanned text travels with the card's dynamic number, when there is a card. This
                // screen finishes so that Back from ScanActivity does not return here.
                obj.putExtra("miriCardNumber", table == null ? null : table.getMiriDynamicNumber());
                startActivity(obj);
                MiriCardQRCodeActivity.this.finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * With NFC off, shows a dialog that can open the settings and stops there, since the second
     * check fails too. With NFC on, it generates the card number first and opens NFCPayment only
     * from the generator's callback.
     */
    public void NFCClick(View view) {
        if (!adapter.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Info");
            builder.setMessage("Please Switch On NFC , and press back ");
            builder.setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // ACTION_NFC_SETTINGS exists from API 16 (Jelly Bean); older systems get the
                    // wireless settings page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        activity.startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }

        if (adapter != null && adapter.isEnabled()) {
            // The callback's response is cast straight to MiriTable, so the generator has to
            // complete with one.
            MiriNumberGenerator miriNumberGenerator = new MiriNumberGenerator(this, MiriProduct.MiriCard, table, "SelectPayment", true, null,
                    true, new MiriCallBackInterface() {
                public void onExecutionCompleted(Object response) {
                    MiriTable miriTable = (MiriTable) response;
                    Intent intent = new Intent(activity, NFCPayment.class);
                    intent.putExtra("MIRI_TABLE", miriTable);
                    intent.putExtra("PRIMARY_TYPE", "CARD_N");
                    // Today's date in MM/dd/yyyy, the pattern NFCPayment parses before
                    // reformatting it for the journal.
                    intent.putExtra("SELECTED_DATE", new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
                    // MiriUtil.startTimer is given 25000 ms and PasswordActivity before NFCPayment
                    // starts.
                    MiriUtil.startTimer(25000L, activity, PasswordActivity.class);
                    activity.startActivity(intent);
                }
            });
            miriNumberGenerator.execute();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        if (rawResult != null) {

            Intent obj = new Intent(MiriCardQRCodeActivity.this, ScanActivity.class);
            obj.putExtra("scan_result", rawResult.getText());
            obj.putExtra("miriCardNumber", table == null ? null : table.getMiriDynamicNumber());
            startActivity(obj);
            MiriCardQRCodeActivity.this.finish();
        }
    }

}
