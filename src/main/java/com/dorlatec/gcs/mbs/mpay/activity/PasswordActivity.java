/*
 * Shows the password screen that unlocks stored account data for a primary product and an optional
 * secondary product, and sends the user on to a card, payment, ID or login flow. onCreate lays out
 * the page from the primary product record, works out the expiry state from a stored date, and
 * starts asynchronous account-check web calls whose status codes and messages land in static
 * fields of MiriUtil. onSubmit hashes the typed password with SHA-256 and uses the hash to decrypt
 * the stored seed data. It then combines the decrypt result, a persisted mismatch counter and the
 * status code read at that moment to either route by button or show a dialog. Because the check is
 * asynchronous, what onSubmit does depends on whether the account check has already completed.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.callback.PrimaryPageCallBack;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.CryptoUtil;
import com.dorlatec.gcs.mbs.mpay.lib.CustomEditText;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;
import com.dorlatec.gcs.mbs.mpay.lib.MiriGen;
import com.dorlatec.gcs.mbs.mpay.lib.MiriNumberGenerator;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.Step3Update;
import com.dorlatec.gcs.mbs.mpay.lib.WebService;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.ksoap2.serialization.PropertyInfo;

/**
 * The inherited fields relativeLayout, webView, miriObject, width and height are used here but
 * defined in MiriBasicActivity.
 */
public class PasswordActivity extends MiriBasicActivity {
    /**
     * Holds the activity itself, set in onCreate. It is used to build intents and is cast back to
     * Activity for Step3Update.
     */
    private Context context;
    private CustomEditText et_password;
    /**
     * Primary product record taken from miriObject. It carries the seed data, the mismatch counter
     * and the failure limit, is passed along in intents, and is written back through
     * MiriDatabase.updateData after each counted outcome.
     */
    private MiriTable table;
    private TextView tv_expiry;
    /**
     * Set only by isAccountExpired during onCreate. While true, onSubmit rejects every attempt
     * before the password is even looked at.
     */
    private boolean expired;

    public PasswordActivity() {
        super(SqlDbHelper.class, TABLE.MIRI_DB, 0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);
        Log.e("PasswordActivity", "Entered");
        context = this;
        MiriUtil.stopTimer();
        relativeLayout = (RelativeLayout) findViewById(R.id.page_three_id);
        webView = (WebView) findViewById(R.id.webview);

        tv_expiry = (TextView) findViewById(R.id.pass_tv_expiry);
        et_password = (CustomEditText) findViewById(R.id.password);
        miriObject = MiriUtil.miriObject;
        table = miriObject.getPrimaryMiriProduct();
        MiriUtil.bifurcatePages(table, 0);
        // Layout sizing runs only when a primary product exists, and onResume repeats it each time
        // the screen returns.
        if (table != null)
            setDimensions(webView, relativeLayout, table, "Password");
        // Must run after tv_expiry is looked up, because it sets that view's text, size and
        // visibility.
        isAccountExpired();

        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done on the keyboard clears focus and hides the keyboard. Returning false leaves
                // the event to the default handling as well.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    et_password.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
                }
                return false;
            }
        });
        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus brings back the system bars so the keyboard has room. Losing focus
                // hides the keyboard and returns to fullscreen. Below Jelly Bean this is done with
                // the window FULLSCREEN flag, and otherwise with decor-view system UI visibility
                // flags.
                if (hasFocus) {
                    System.out.println("onn");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        PasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final View decorView = getWindow().getDecorView();
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            }
                        });
                    }
                } else {
                    System.out.println("off");
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        PasswordActivity.this.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    final View decorView = getWindow().getDecorView();
                                                                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                                                                }
                                                            }
                        );
                    }
                }
            }
        });
        // Back pressed while the keyboard is up clears focus, which also triggers the focus
        // listener's fullscreen branch, and then hides the keyboard.
        et_password.setOnKeyPreImeListener(new CustomEditText.OnKeyPreImeListener() {
            @Override
            public void onBackPressed() {
                et_password.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
            }
        });
        // Runs last and returns at once; its results arrive later through callbacks.
        AccountCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any typed password whenever the screen comes back to the foreground.
        et_password.setText("");
        if (table != null)
            setDimensions(webView, relativeLayout, table, "Password");
        et_password.clearFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the support screen, passing the product record and a caller tag for that screen to
     * read.
     */
    public void onClickInfo(View v) {
        Intent mainIntent = new Intent(context, SupportActivity.class);
        mainIntent.putExtra("MIRI_TABLE", table);
        mainIntent.putExtra("CALLER_TYPE", "PassWordActivity");
        context.startActivity(mainIntent);
    }

    /**
     * Button handler shared by all four action buttons; the pressed view's id picks the
     * destination once the password is accepted.
     */
    public void onSubmit(View v) {
        String accountNumber;
        final String pwd;
        final String miriCardStatusCode = MiriUtil.miriCardStatusCode;
        final String miriCardStatusMessage = MiriUtil.miriCardStatusMessage;
        final String pass = et_password.getText().toString();
        // The failure limit defaults to 3. A stored limit that is null, the text "null" or blank
        // also falls back to 3, while "5" gives 5; a non-numeric value makes parseInt throw.
        int failure = 3;
        if (table.getMaxAppFailures() != null && !table.getMaxAppFailures().equals("null") && !table.getMaxAppFailures().trim().equals("")) {
            failure = Integer.parseInt(table.getMaxAppFailures());
        }
        // Writes the resolved limit back into the record, so a missing limit is stored as "3" the
        // next time the record is saved.
        table.setMaxAppFailures(failure + "");
        if (!expired) {
            if (!pass.equals("")) {
                // The SHA-256 hash of the typed text is the decryption key, and it is also what
                // MiriGen and PaymentActivity receive.
                pwd = MiriUtil.generateSHA256(pass);
                String accountdetails = "";
                try {
                    // The account number is the 7 characters at offsets 951 to 957 of the seed
                    // text; a shorter text makes substring throw and falls into the catch.
                    accountdetails = CryptoUtil.decrypt(pwd, table.getSdrSeedData());
                    accountNumber = MiriUtil.getSeedText(accountdetails).substring(951, 958);
                    table.setAccountNumber(accountNumber);
                } catch (Exception cex) {
                    cex.printStackTrace();
                    try {
                        // Second decryption method, tried whenever the first decrypt or the
                        // substring throws. If this one throws too, accountdetails keeps whatever
                        // the last decrypt call returned, and stays "" only when neither call
                        // returned.
                        accountdetails = CryptoUtil.decryptMDES(pwd, table.getSdrSeedData());
                        accountNumber = MiriUtil.getSeedText(accountdetails).substring(951, 958);
                        table.setAccountNumber(accountNumber);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The counter is checked before the decrypt result matters. Once it has reached
                // the limit, every attempt, even with the right password, gets the locked message.
                if (table.getPasswordMismatchCount() < failure) {
                    // Any non-empty decrypted text counts as a correct password.
                    if (accountdetails != null && !accountdetails.equals("")) {
                        // Only status codes "0", "518" and the empty string allow entry. A code
                        // that is still null because the check has not answered matches none of
                        // the branches that allow entry and falls to the final else.
                        if ("0".equals(miriCardStatusCode) || "518".equals(miriCardStatusCode) || "".equals(miriCardStatusCode)) {
                            // A correct password resets the counter and persists it. The handler
                            // opens its own connection and closes it right after the single
                            // update.
                            table.setPasswordMismatchCount(0);
                            SqlHandler sqlHandler = new SqlHandler(this, SqlDbHelper.class);
                            MiriDatabase.updateData(TABLE.MIRI_DB, table, sqlHandler);
                            sqlHandler.closeDataBaseConnection();
                            // button1 generates for the primary product as MiriCard and continues
                            // to the QR card screen. button2 opens PaymentActivity with the record
                            // and the hash. button3 and button4 generate for the secondary product
                            // as MiriID, toward PrimaryPageActivity or with no target screen. Any
                            // other id only persists the reset.
                            if (v.getId() == R.id.button1) {
                                PrimaryPageCallBack callBack = new PrimaryPageCallBack(context, MiriCardQRCodeActivity.class, "QR_CARD", null);
                                new MiriGen(this, pwd, miriObject.getPrimaryMiriProduct(), true, Calendar.getInstance(), true, MiriProduct.MiriCard, callBack).executeMiri();
                            } else if (v.getId() == R.id.button2) {
                                Intent mainIntent = new Intent(context, PaymentActivity.class);
                                mainIntent.putExtra("MIRI_TABLE", table);
                                mainIntent.putExtra("pwd", pwd);
                                startActivity(mainIntent);
                            } else if (v.getId() == R.id.button3) {
                                PrimaryPageCallBack callBack = new PrimaryPageCallBack(context, PrimaryPageActivity.class, "ID", null);
                                new MiriGen(this, pwd, miriObject.getSecondaryMiriProduct(),
                                        true, Calendar.getInstance(), true, MiriProduct.MiriID, callBack).executeMiri();
                            } else if (v.getId() == R.id.button4) {
                                PrimaryPageCallBack callBack = new PrimaryPageCallBack(context, null, "LOGIN", null);
                                new MiriGen(this, pwd, miriObject.getSecondaryMiriProduct(), true, Calendar.getInstance(), true, MiriProduct.MiriID, callBack).executeMiri();
                            }
                        } else if ("502".equals(miriCardStatusCode) || "503".equals(miriCardStatusCode) || "505".equals(miriCardStatusCode)) {
                            table.setSdrSeedData("");
                            SqlHandler sqlHandler = new SqlHandler(this, SqlDbHelper.class);
                            MiriDatabase.updateData(TABLE.MIRI_DB, table, sqlHandler);
                            sqlHandler.closeDataBaseConnection();
                            if (miriCardStatusMessage != null && !miriCardStatusMessage.equals("")) {
                                MiriUtil.showDialog(miriCardStatusMessage, this);
                            } else {
                                MiriUtil.showDialog("Please contact support", this);
                            }
                            et_password.setText("");
                        } else {
                            if (miriCardStatusMessage != null && !miriCardStatusMessage.equals("")) {
                                MiriUtil.showDialog(miriCardStatusMessage, this);
                            } else {
                                MiriUtil.showDialog("Please contact support", this);
                            }
                            et_password.setText("");
                        }
                    } else {
                        // A failed decrypt increments and persists the counter, then checks it
                        // again. With limit 3, a count of 1 becomes 2 and shows "You have 1
                        // attempt(s) left"; a count of 2 becomes 3 and shows the locked message.
                        table.setPasswordMismatchCount(table.getPasswordMismatchCount() + 1);
                        SqlHandler sqlHandler = new SqlHandler(this, SqlDbHelper.class);
                        MiriDatabase.updateData(TABLE.MIRI_DB, table, sqlHandler);
                        sqlHandler.closeDataBaseConnection();
                        if (table.getPasswordMismatchCount() < failure) {
                            MiriUtil.showDialog("INCORRECT PASSWORD", "You have " + (failure - table.getPasswordMismatchCount())
                                    + " attempt(s) left", this);
                            et_password.setText("");
                        } else {
                            MiriUtil.showDialog("Account data for " + table.getIssuerName() + " has been Locked.\nPlease contact support to reactivate your account.", this);
                            et_password.setText("");
                        }
                    }
                } else {
                    MiriUtil.showDialog("Account data for " + table.getIssuerName() + " has been Locked.\nPlease contact support to reactivate your account.", this);
                    et_password.setText("");
                }
            } else {
                MiriUtil.showDialog("Please enter password", this);
            }
        } else {
            // An expired account never reaches decryption, so the mismatch counter is not touched.
            MiriUtil.showDialog("Account data for " + table.getIssuerName() + " has Expired .\n Please contact support to reactivate your account.", this);
            et_password.setText("");
        }
    }

    /**
     * Returns date2 minus date1 in the given unit. TimeUnit.convert truncates toward zero, so both
     * +23 hours and -23 hours give 0 days.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillisec = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillisec, TimeUnit.MILLISECONDS);
    }

    private void isAccountExpired() {
        // The stored expiry preference is read as month/day/year, giving midnight at the start of
        // that day in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date date1 = null;
        try {
            date1 = simpleDateFormat.parse(MiriUtil.getCardExpiryDatePref(this));
        } catch (ParseException e) {
        }
        Date date2 = new Date();
        // Positive when the expiry lies ahead. Because of truncation, 0 covers any distance up to
        // just under a day either side of now.
        long diff = getDateDiff(date2, date1, TimeUnit.DAYS);
        // More than 30 whole days ahead leaves the account active with no notice. From 1 to 30
        // days ahead it stays active and shows the warning text at 18sp.
        if (diff <= 30) {
            if (diff <= 0) {
                // Within the 0-day band the hour difference decides: 10 hours ahead gives 10, so
                // the account is active with a warning. 30 minutes ahead, or any time after
                // expiry, truncates to 0 or less, so the account is expired.
                if (diff == 0) {
                    long diffHr = getDateDiff(new Date(), date1, TimeUnit.HOURS);
                    Log.e("PASSWORD", "HR DIFF" + diffHr);
                    if (diffHr <= 0) {
                        expired = true;
                        tv_expiry.setVisibility(View.INVISIBLE);
                    } else {
                        expired = false;
                        tv_expiry.setText("Account will expire soon.");
                        tv_expiry.setTextSize(18f);
                        tv_expiry.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A negative day count means at least a full day past expiry.
                    expired = true;
                    tv_expiry.setVisibility(View.INVISIBLE);
                }
            } else {
                expired = false;
                tv_expiry.setText("Account will expire soon.");
                tv_expiry.setTextSize(18f);
                tv_expiry.setVisibility(View.VISIBLE);
            }
        } else {
            expired = false;
            tv_expiry.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends AccountCheckRequest for the primary product with its activation code and the stored
     * card account number. The reply's StatusCode and StatusMessage replace the static values that
     * onSubmit reads. A null result leaves the earlier values in place.
     */
    private void AccountCheck() {
        List<PropertyInfo> propertyList = new ArrayList<>();
        propertyList.add(WebService.getProperty("ActivationCode", miriObject.getPrimaryMiriProduct().getActivationCode()));
        propertyList.add(WebService.getProperty("MiriAccountNumber", MiriUtil.getCardAccountNoPref(this)));
        new WebService(miriObject.getPrimaryMiriProduct().getActivationUrl(), propertyList, "AccountCheckRequest",
                false, null, false, MiriProduct.MiriCard, new MiriCallBackInterface() {
            public void onExecutionCompleted(Object result) {
                if (result != null) {
                    MiriUtil.miriCardStatusCode = (String) ((Map) result).get("StatusCode");
                    MiriUtil.miriCardStatusMessage = (String) ((Map) result).get("StatusMessage");

                    // Code "518" triggers a follow-up ActivationStepThreeRequest. It carries the
                    // activation code and the inherited width and height, plus DeviceType "A" on
                    // KitKat and above or "AO" below, and its reply is handled by Step3Update.
                    if (MiriUtil.miriCardStatusCode != null && MiriUtil.miriCardStatusCode.equals("518")) {
                        List<PropertyInfo> propertyList = new ArrayList<>();
                        propertyList.add(WebService.getProperty("ActivationCode", miriObject.getPrimaryMiriProduct().getActivationCode()));
                        propertyList.add(WebService.getProperty("Width", width));
                        propertyList.add(WebService.getProperty("Height", height));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            propertyList.add(WebService.getProperty("DeviceType", "A"));
                        } else {
                            propertyList.add(WebService.getProperty("DeviceType", "AO"));
                        }
                        new WebService(miriObject.getPrimaryMiriProduct().getActivationUrl(), propertyList,
                                "ActivationStepThreeRequest", false, null, false, MiriProduct.MiriCard,
                                new Step3Update(SqlDbHelper.class, TABLE.MIRI_DB,
                                        miriObject, (Activity) context, true, true, null)).execute();
                    }
                }
            }
        }).execute();

        // Nothing is checked for the secondary product when there is none. With no stored ID
        // account number, MiriNumberGenerator runs first and its resulting record replaces the
        // secondary product before the check starts, so the check always sees the generated
        // record.
        if (miriObject.getSecondaryMiriProduct() != null) {
            if (MiriUtil.getIDAccountNoPref(this) == null || MiriUtil.getIDAccountNoPref(this).equals("")) {
                new MiriNumberGenerator(this, MiriProduct.MiriCard, miriObject.getSecondaryMiriProduct(),
                        "PasswordActivity", true, null, false, new MiriCallBackInterface() {
                    public void onExecutionCompleted(Object result) {
                        MiriTable secondaryProductTable = (MiriTable) result;
                        miriObject.setSecondaryMiriProduct(secondaryProductTable);
                        executeSecondaryProductAccountCheck();
                    }
                }).execute();
            } else {
                executeSecondaryProductAccountCheck();
            }
        }
    }

    /**
     * The same check as the primary one, but against the secondary product's URL and the stored ID
     * account number. Replies go into the MiriUtil ID status fields, which onSubmit does not read.
     */
    private void executeSecondaryProductAccountCheck() {
        List<PropertyInfo> propertyList = new ArrayList<>();
        Log.e("AccountNumber", "" + miriObject.getSecondaryMiriProduct().getActivationCode());
        propertyList.add(WebService.getProperty("ActivationCode", miriObject.getSecondaryMiriProduct().getActivationCode()));
        propertyList.add(WebService.getProperty("MiriAccountNumber", MiriUtil.getIDAccountNoPref(this)));
        new WebService(miriObject.getSecondaryMiriProduct().getActivationUrl(), propertyList, "AccountCheckRequest",
                false, null, false, MiriProduct.MiriID, new MiriCallBackInterface() {
            public void onExecutionCompleted(Object result) {
                if (result != null) {
                    // The casts assume the reply is a Map whose StatusCode and StatusMessage
                    // values are strings; any other type throws ClassCastException inside the
                    // callback.
                    MiriUtil.miriIdStatusCode = (String) ((Map) result).get("StatusCode");
                    MiriUtil.miriIdStatusMessage = (String) ((Map) result).get("StatusMessage");

                    if (MiriUtil.miriIdStatusCode != null && MiriUtil.miriIdStatusCode.equals("518")) {
                        List<PropertyInfo> propertyList = new ArrayList<>();
                        propertyList.add(WebService.getProperty("ActivationCode", miriObject.getSecondaryMiriProduct().getActivationCode()));
                        propertyList.add(WebService.getProperty("Width", width));
                        propertyList.add(WebService.getProperty("Height", height));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            propertyList.add(WebService.getProperty("DeviceType", "A"));
                        } else {
                            propertyList.add(WebService.getProperty("DeviceType", "AO"));
                        }
                        // Same follow-up request as for the primary product, tagged MiriID, with
                        // Step3Update given false as its fifth argument where the primary path
                        // passes true.
                        new WebService(miriObject.getSecondaryMiriProduct().getActivationUrl(), propertyList,
                                "ActivationStepThreeRequest", false, null, false, MiriProduct.MiriID,
                                new Step3Update(SqlDbHelper.class, TABLE.MIRI_DB,
                                        miriObject, (Activity) context, false, true, null)).execute();
                    }
                }
            }
        }).execute();
    }
}
