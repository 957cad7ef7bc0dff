/*
 * Second activation screen. It receives activation tickets, codes, institution names and service
 * URLs as intent extras, collects name, surname, a password typed twice and a device nickname, and
 * sends a MultiActivationStepTwoRequest to the MiriCard activation URL. onSend checks the fields
 * in a fixed order, hashes the password and the full name with SHA-256, and builds the parameter
 * list. It hands StepTwoCallBack the password hash and the codes, URLs and institution names of
 * both products, and that callback handles the reply. Back asks for confirmation before abandoning
 * activation.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.callback.StepTwoCallBack;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriObject;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.WebService;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;

/**
 * StepTwoActivity is the second Activity in Activation Process of Miri
 * Products(Card / ID)
 * 
 * 
 */
public class StepTwoActivity extends MiriBasicActivity {
	/**
	 * These fields are filled from intent extras in onCreate and only read in onSend, where they
	 * go into the request or the callback.
	 */
	private String miriCardActivationTicket, miriIDActivationTicket;
	private String miriCardActivationCode, miriIDActivationCode;
	private String miriCardInstitutionName, miriIdInstitutionName;
	private String miriIdApplicationURL, miriCardApplicationURL;
	/**
	 * Set in onSend just before the request is built.
	 */
	private String fullNameHash , passwordHash;
	private String deviceID;
	private ProgressDialog mProgressDialog;
	private Activity context;
	EditText et_field_one, et_field_two, et_password, et_confirm_password,
			et_device_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_two_new);

		// Each value is cast to String, so the extra under each key is expected to hold a String.
		miriCardActivationTicket = (String) MiriUtil.getIntentParameter(getIntent(),"MIRI_CARD_ACTIVATION_TICKET");
		miriCardActivationCode = (String) MiriUtil.getIntentParameter(getIntent(),"MIRI_CARD_ACTIVATION_CODE");
		miriCardInstitutionName = (String) MiriUtil.getIntentParameter(getIntent(), "MIRI_CARD_INSTITUTION");
		miriIDActivationTicket = (String) MiriUtil.getIntentParameter(getIntent(),"MIRI_ID_ACTIVATION_TICKET");
		miriIDActivationCode = (String) MiriUtil.getIntentParameter(getIntent(),"MIRI_ID_ACTIVATION_CODE");
		miriIdInstitutionName = (String) MiriUtil.getIntentParameter(getIntent(),
				"MIRI_ID_INSTITUTION");
		miriCardApplicationURL = (String) MiriUtil.getIntentParameter(getIntent(),"MIRI_CARD_ACTIVATION_URL");
		miriIdApplicationURL = (String) MiriUtil.getIntentParameter(getIntent(),"MIRI_ID_ACTIVATION_URL");

		context = this;

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
		setDimensions(rl);

		// This code makes the view Full Screen. It hides the top title bar &
		// bottom navigation bar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}

		// Miri Card Institution name
		TextView tv = (TextView) findViewById(R.id.tv_page_two);

		// The heading is prefixed with the institution name only when that extra was present;
		// otherwise the layout's own text stays.
		if (miriCardInstitutionName != null) {
			tv.setText(miriCardInstitutionName + "  "
					+ getResources().getString(R.string.page_two));
		}
		et_field_one = (EditText) findViewById(R.id.et_field_one);
		et_field_two = (EditText) findViewById(R.id.et_field_two);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirm_password = (EditText) findViewById(R.id.et_password_confirm);
		et_device_id = (EditText) findViewById(R.id.et_device_id);
		et_device_id.setSingleLine(true);
		// The default nickname is manufacturer plus model. It is cut to 20 characters here because
		// the length filter is installed only afterwards and does not trim text already set; for
		// example, a 27-character value keeps its first 20.
		et_device_id.setText(Build.MANUFACTURER + " "
				+ Build.MODEL);
		if (et_device_id.getText().toString().length() > 20) {
			et_device_id.setText(et_device_id.getText().toString().substring(0, 20));
		}
		et_device_id.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				20) });
		// Passwords are capped at 12 characters. Together with the minimum of 4 in onSend,
		// accepted lengths are 4 to 12.
		et_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				12) });
		et_confirm_password
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						12) });
	}

	/**
	 * Start Service Routing after user enters Password, Confirm Password,
	 * User's First and Surname, Device ID.
	 * 
	 * @param view
	 */
	public void onSend(View view) {
		String password = et_password.getText().toString();
		String confirmPassword = et_confirm_password.getText().toString();
		// Names are trimmed, so an entry of only spaces counts as empty. Passwords are not
		// trimmed, so spaces count toward their length.
		String name = et_field_one.getText().toString().trim();
		String surName = et_field_two.getText().toString().trim();

		deviceID = et_device_id.getText().toString().trim();

		boolean isFilled = name != null && surName != null
				&& !name.equals("") && !surName.equals("");

		if (isFilled) {
			// Checks run in order: name and surname filled, password length, password match, then
			// nickname. Only the first failure is shown.
			if (password.length() < 4) {
				MiriUtil.showDialog(
						"Password Min 4 characters", this);
			} else if (!password.equals(confirmPassword)) {
				MiriUtil.showDialog(
						"Passwords do not match, Please try again", this);
			} else if (deviceID != null && !deviceID.equals("")) {
				
				passwordHash = MiriUtil.generateSHA256(password);// Converting to SHA-256 format.
				// Name and surname are joined with no separator before hashing; for example, "Ann"
				// and "Lee" hash as "AnnLee".
				String fullName = name + surName;
				fullNameHash = MiriUtil.generateSHA256(fullName);

				// Creating dynamic parameters list for the WebService request.
				List<PropertyInfo> paramList = new ArrayList<PropertyInfo>();
				paramList.add(WebService.getProperty("PrimaryActivationTicket",
						miriCardActivationTicket));
				paramList.add(WebService.getProperty("SecondaryActivationTicket",
						miriIDActivationTicket));
				paramList.add(WebService.getProperty("FieldOneTwo", fullNameHash));
				paramList.add(WebService.getProperty("ApplicationPassword",
						passwordHash));
				// DeviceId is always the fixed text "Android". The user's entry is sent as
				// NickName instead.
				paramList.add(WebService.getProperty("DeviceId", "Android"));
				
				// DeviceType is "A" from KitKat on and "AO" on earlier versions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					paramList.add(WebService.getProperty("DeviceType", "A"));
				}else{
					paramList.add(WebService.getProperty("DeviceType", "AO"));
				}
				
				paramList.add(WebService.getProperty("NickName", deviceID));
				// width and height are fields inherited from MiriBasicActivity.
				paramList.add(WebService.getProperty("Width", width));
				paramList.add(WebService.getProperty("Height", height));

				// Activation Call Back in Case of Success & Failure Response
				// from WebService
				StepTwoCallBack webCallback = new StepTwoCallBack(this,
						passwordHash, miriCardActivationCode,
						miriCardApplicationURL, miriCardInstitutionName,
						miriIDActivationCode, miriIdApplicationURL,
						miriIdInstitutionName);

				// Gives the inherited miriObject a default instance when none exists yet.
				if (miriObject == null) {
					miriObject = new MiriObject(0);
				}
				// A new dialog is made on each send and kept in mProgressDialog, which
				// stopProgressBar dismisses and clears.
				mProgressDialog = new ProgressDialog(this);
				// The request goes to the MiriCard application URL taken from the intent in
				// onCreate.
				WebService mwebService = new WebService(miriCardApplicationURL,
						paramList,
						"MultiActivationStepTwoRequest", true,
						mProgressDialog, true, MiriProduct.MiriCard,
						webCallback);
				mwebService.execute();
			} else {
				MiriUtil.showDialog("Please Enter App Nickname", this);
			}
		} else {
			MiriUtil.showDialog(
					"Invalid Activation Field(s)", this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back never leaves directly. It opens a confirmation dialog that cannot be cancelled
			// by touch, so the user must pick YES or NO.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setTitle("Alert");
			alertDialog
					.setMessage(Html.fromHtml("<b>Quit Activation?</b>"))
					.setCancelable(false)
					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							/*
							 * When user clicks on yes button, activation is
							 * abandoned and the intro screen starts in a new task
							 */
							Intent intent = new Intent(StepTwoActivity.this, MiriIntroActivity.class);
							// NEW_TASK with CLEAR_TASK discards this screen and every other one in
							// the task, restarting at the intro.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
					})
					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							/*
							 * When user clicks on no button, the dialog
							 * closes
							 */
						}
					});

			AlertDialog alert = alertDialog.create();

			alert.show();
			// Returning true consumes Back, so the screen stays until a dialog button is chosen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void stopProgressBar() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
