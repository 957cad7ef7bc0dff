/*
 * Information screen for one stored Miri record. It shows the app version, the activation code in
 * groups, and the account number, and it shows or hides the receipt and journal buttons depending
 * on which screen opened it. The record arrives as the "MIRI_TABLE" extra, and the optional
 * "CALLER_TYPE" extra picks the button layout; when that extra is missing, it is derived from the
 * record's product. Reactivation deletes the stored records after confirmation and restarts the
 * app at MainActivity in a fresh task.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

public class SupportActivity extends MiriBasicActivity {
	private Button receipt, jourbtn;
	private TextView version;
	private Context context;
	private MiriTable table;
	private String callerActivity = "";
	private TextView active_code, account_number;

	@SuppressLint("NewApi")
	public SupportActivity() {
		// Gives the base class the SQLite helper class, the MIRI_DB table and the value 0.
		super(SqlDbHelper.class, TABLE.MIRI_DB, Integer.valueOf(0));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miri_info);

		context = this;

		version = (TextView) findViewById(R.id.version);
		String versionName = MiriUtil.APP_VERSION
				+ getApplicationVersionName(this);
		version.setText(versionName);

		// The product, activation code and account number used below all come from this record.
		table = (MiriTable) getIntent().getExtras().get("MIRI_TABLE");
		callerActivity = getIntent().getStringExtra("CALLER_TYPE");

		// With no CALLER_TYPE, a MiriCard record becomes "CARD" and a MiriID record "ID". Any
		// other product leaves it null, which falls to the last branch below and shows the journal
		// button.
		if (callerActivity == null) {
			if (table.getMiriProduct().equals(MiriProduct.MiriCard)) {
				callerActivity = "CARD";
			} else if (table.getMiriProduct().equals(MiriProduct.MiriID)) {
				callerActivity = "ID";
			}
		}

		// relativeLayout and webView are inherited fields that setDimensions receives.
		relativeLayout = (RelativeLayout) findViewById(R.id.page_three_id);
		webView = (WebView) findViewById(R.id.webview);

		if (table != null) {
			setDimensions(webView, relativeLayout, table, "Support");
		}

		jourbtn = (Button) findViewById(R.id.jour);
		receipt = (Button) findViewById(R.id.rec);
		active_code = (TextView) findViewById(R.id.tv_activaiton_code);
		account_number = (TextView) findViewById(R.id.tv_account_number);

		String mActivationCode = table.getActivationCode().toUpperCase();
		String mAccountNumber = table.getAccountNumber();
		// The code is split into groups of four by three inserts, each offset by the space added
		// before it. "ABCD1234EFGH5678" becomes "ABCD 1234EFGH5678", then "ABCD 1234 EFGH5678",
		// then "ABCD 1234 EFGH 5678". A code shorter than 12 characters makes the last substring
		// throw.
		String mActivCode = mActivationCode.substring(0, 4) + " "
				+ mActivationCode.substring(4, mActivationCode.length());
		mActivCode = mActivCode.substring(0, 9) + " "
				+ mActivCode.substring(9, mActivCode.length());
		mActivCode = mActivCode.substring(0, 14) + " "
				+ mActivCode.substring(14, mActivCode.length());

		// A PassWordActivity caller masks the account and removes the journal button with GONE.
		// QRActivity shows Receipts and hides the journal button with INVISIBLE, which keeps its
		// space. ID also uses INVISIBLE, and any other caller shows the journal button.
		if ("PassWordActivity".equals(callerActivity)) {
			account_number.setText("Miri Account: " + "******");
			jourbtn.setVisibility(View.GONE);
		} else {
			account_number.setText("Miri Account: " + mAccountNumber);
			if ("QRActivity".equals(callerActivity)) {
				receipt.setVisibility(View.VISIBLE);
				receipt.setText("Receipts");
				jourbtn.setVisibility(View.INVISIBLE);
			} else if ("ID".equals(callerActivity)) {
				jourbtn.setVisibility(View.INVISIBLE);
			} else {
				jourbtn.setVisibility(View.VISIBLE);
			}
		}
		active_code.setText("Activ. code: " + mActivCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns "" on any failure, so the label then shows only the APP_VERSION prefix.
	 */
	public static String getApplicationVersionName(final Context context) {
		final PackageManager pm = context.getPackageManager();

		try {
			return pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final Exception e) {

		}
		return "";
	}

	public void onClose(View view) {
		finish();
	}
	
	// ListReceiptActivity
	public void onClickReceipt(View view) {
		startActivity(new Intent(this , ListReceiptActivity.class));
	}
	
	// ListJournalActivity
	public void onClickJournal(View view) {
		startActivity(new Intent(this , ListjournalActivity.class));
	}
	
	/**
	 * Reactivate Application on User's Request.
	 * @param view
	 */
	public void onClickReactivate(View view) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(Html
				.fromHtml("<b>Do you really want to " + "reactivate the app?</b>"));

		// Setting Dialog Message
		alertDialog
				.setMessage(
						"If yes, you will need a new Activation Code to restart the"
								+ " application.")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								/*
								 * When user clicks on yes button, the stored
								 * records are deleted and the app restarts; the
								 * user will have to enter a new activation code.
								 */
								SqlHandler miriSqlhandler = new SqlHandler(context, SqlDbHelper.class);
								// Deletes the stored records for this record's position, then
								// closes the connection before the app restarts.
								MiriDatabase.deleteAllRecords(miriSqlhandler, TABLE.MIRI_DB, table.getPosition());
								miriSqlhandler.closeDataBaseConnection();

								Intent intent = new Intent(SupportActivity.this, MainActivity.class);
								// Clearing the task means Back cannot return to screens that
								// showed the deleted record.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						/*
						 * When user clicks on no button, the dialog closes
						 */
					}
				});

		// Showing AlertDialog
		AlertDialog alert = alertDialog.create();

		alert.show();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Unlike onClose, Back also stops MiriUtil's timer before closing.
			MiriUtil.stopTimer();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
