package com.dorlatec.gcs.mbs.mpay.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;

/**
 * Launcher. A user with a stored account (MIRI_DB rows at position 0) goes to the password screen,
 * a new user to the intro.
 */
public class MainActivity extends MiriBasicActivity {
    public MainActivity() {
        super(SqlDbHelper.class, TABLE.MIRI_DB, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (miriObject != null && miriObject.getPrimaryMiriProduct() != null) {
            // PasswordActivity reads the stored account from here.
            MiriUtil.miriObject = miriObject;
            startActivity(new Intent(this, PasswordActivity.class));
        } else {
            startActivity(new Intent(this, MiriIntroActivity.class));
        }
        finish();
    }
}
