/*
 * Collects the two activation codes, one for MiriID and one for MiriCard, checks them on the
 * device and starts the activation routing web-service call. onCreate makes the screen fullscreen,
 * limits both fields to 19 upper-case characters, and installs touch handling that drops focus and
 * hides the keyboard when the user taps outside a focused field. onSubmit validates the MiriID
 * code first, then the MiriCard code. It packs both into a MiriTransportObject, sends only the
 * card code, and leaves the response to LocateApplianceCallBack. Back replaces the whole task with
 * MiriIntroActivity.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.callback.LocateApplianceCallBack;
import com.dorlatec.gcs.mbs.mpay.callback.MiriTransportObject;
import com.dorlatec.gcs.mbs.mpay.lib.ActivationCodeFormatter;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.WebService;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;

/**
 * This is the first Activity of Miri Activation process.
 * Here User will enter Activation Code for both Card & ID Application.
 * 
 */
public class StepOneActivity extends MiriBasicActivity {

    private Activity context;
    private EditText et_code_part_one, et_code_miriid;
    private String miriCardInstitutionName, miriIdInstitutionName;
    private String miriCardActivationURL, miriIdActivationURL;
    private String miriCardActivationCode, miriIdActivationCode;
    private String miriCardActivationTicket, miriIdActivationTicket;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_one_new);

        context = this;

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.relative_layout);
        // Sizes the layout through the base class helper before the fields are looked up.
        setDimensions(rl);

        // This code makes the view Full Screen. It hides the top title bar &
        // bottom navigation bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // From Jelly Bean on, the decor view's system UI flag is used instead of the window
            // flag.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        et_code_part_one = (EditText) findViewById(R.id.et_code_part_one);
        et_code_miriid = (EditText) findViewById(R.id.et_institute_name);
        TextView tv_code_miriid = (TextView) findViewById(R.id.tv_institute_name);

        et_code_part_one.addTextChangedListener(new ActivationCodeFormatter());
        // LengthFilter caps the text at 19 characters including any dashes, which onSubmit strips
        // later; AllCaps upper-cases typed letters.
        et_code_part_one.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(19)});
        // This listener is not attached to any view. It only runs when the layout's listener calls
        // it, so both fields are checked on each touch.
        final View.OnTouchListener cardCodeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (et_code_part_one.isFocused()) {
                        Rect outRect = new Rect();
                        et_code_part_one.getGlobalVisibleRect(outRect);
                        // Raw coordinates are screen-based, which matches the global visible rect,
                        // so the test works whatever view received the touch.
                        if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                            et_code_part_one.clearFocus();
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so normal handling still happens.
                return false;
            }
        };
        et_code_miriid.addTextChangedListener(new ActivationCodeFormatter());
        et_code_miriid.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(19)});
        // Same keyboard handling for the MiriID field. The layout holds one touch listener, so this
        // one hands the touch on to the card field's.
        rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (et_code_miriid.isFocused()) {
                        Rect outRect = new Rect();
                        et_code_miriid.getGlobalVisibleRect(outRect);
                        if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                            et_code_miriid.clearFocus();
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
                // Passes the same event on to the card field's check and returns its false result,
                // so the layout never consumes the touch.
                return cardCodeListener.onTouch(v, event);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This event is triggered onClick of Next button.
     * This will do the Activation Routing by making a request to the generic
     * activation routing server 'ws_activation_routing.asmx'.
     *
     * @param view
     */
    public void onSubmit(View view) {

        String mCode = et_code_part_one.getText().toString();
        String mIDCode = et_code_miriid.getText().toString();

        // idCodeValid becomes true only when the MiriID code passes every check. The MiriCard code
        // is checked only after that, so one error is shown at a time, MiriID first.
        boolean idCodeValid = false;

        // A blank MiriID field gives "Enter MiriID Activation Code" and stops the whole submit,
        // because idCodeValid stays false.
        if (mIDCode != null && !mIDCode.trim().equals("")) {
            // With the 19-character filter, only input of exactly 19 characters reaches the
            // product check.
            if (mIDCode.length() < 19) {
                MiriUtil.showDialog("Wrong MiriID Activation Code", this);
            } else {
                // The product code is read after the dashes are removed. If 19 characters remain,
                // it sits at positions 7-8; otherwise it sits at 6-7. For example,
                // "ABCD-EF02-JKLM-NOPQ" strips to "ABCDEF02JKLMNOPQ" (16 characters), and
                // substring(6,8) gives "02".
                String mActivationCode = mIDCode.replace("-", "");
                String mProduct = "";

                if (mActivationCode.length() == 19) {
                    mProduct = mActivationCode.substring(7, 9);
                } else {
                    mProduct = mActivationCode.substring(6, 8);
                }
                // Only product "02" is accepted for the MiriID field. The dash-free code is kept
                // for the transport object.
                if (mProduct.equals("02")) {
                    miriIdActivationCode = mActivationCode;
                    idCodeValid = true;
                } else {
                    MiriUtil.showDialog("Activation code of MiriID does not match with Product App", this);
                }
            }
        } else {
            MiriUtil.showDialog("Enter MiriID Activation Code", this);
        }

        // The card code is checked only after the MiriID code passed, so at most one dialog
        // appears per press.
        if (idCodeValid) {
            if (mCode == null || mCode.equals("") || mCode.length() < 19) {
                MiriUtil.showDialog("Wrong MiriCard Activation Code", this);
            } else {
                String mCardActivationCode = mCode.replace("-", "");
                String mCardProduct = "";

                // Same position rule as the MiriID code; the card field must carry product "01".
                if (mCardActivationCode.length() == 19) {
                    mCardProduct = mCardActivationCode.substring(7, 9);
                } else {
                    mCardProduct = mCardActivationCode.substring(6, 8);
                }

                if (mCardProduct.equals("01")) {
                    miriCardActivationCode = mCardActivationCode;

                    // Saving the Miri Activation Code and Product Name inside MiriTransportObject.
                    MiriTransportObject miriTransportObject = new MiriTransportObject();
                    miriTransportObject.setMiriPrimaryActivationCode(miriCardActivationCode);
                    miriTransportObject.setMiriSecondaryActivationCode(miriIdActivationCode);

                    // This dialog is the one later handed to WebService through
                    // getmProgressDialog, so the request and the transport object share it.
                    miriTransportObject.setmProgressDialog(new ProgressDialog(this));
                    miriTransportObject.setPrimaryProduct(MiriProduct.MiriCard);
                    miriTransportObject.setSecondaryProduct(MiriProduct.MiriID);
                    miriTransportObject.setContext(this);

                    // Creating dynamic parameters list for the WebService request
                    List<PropertyInfo> paramList = new ArrayList<PropertyInfo>();
                    // Only the card code is sent here. The MiriID code travels in the transport
                    // object, which the callback receives.
                    paramList.add(WebService.getProperty("ActivationCode", miriCardActivationCode));
                    paramList.add(WebService.getProperty("AppID", "appid"));
                    paramList.add(WebService.getProperty("DeviceID", "deviceid"));

                    String mUrl = "https://activation.example/routing/ws_activation_routing.asmx";
                    String methodName = "LocateActivationServer";

                    Log.e("StepOneActivity", "MiriCard Activation Routing Started");

                    // The callback gets the transport object holding both codes, both products and
                    // this activity as context.
                    LocateApplianceCallBack webCallback = new LocateApplianceCallBack(miriTransportObject, true);

                    WebService mwebService = new WebService(mUrl, paramList,
                            methodName, true,
                            miriTransportObject.getmProgressDialog(), false,
                            miriTransportObject.getSecondaryProduct(), webCallback);
                    // The outcome is handled by webCallback, not by code after this call.
                    mwebService.execute();
                } else {
                    MiriUtil.showDialog("Activation code of Miricard does not match with Product App", this);
                }
            }
        }
    }

    private void stopProgressBar() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The screen finishes before the intro starts.
            finish();
            // Clear all activities.
            Intent intent = new Intent(this, MiriIntroActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, so the intro becomes
            // the only screen and Back cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
