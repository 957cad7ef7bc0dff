/*
 * Shows the intro page sized by the base class and moves on to StepOneActivity; Next and Back both
 * finish it.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;

public class MiriIntroActivity extends MiriBasicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_page);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl);
        setDimensions(relativeLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishing before starting StepOneActivity keeps the intro off the back stack.
     */
    public void onClickNext(View view) {
        finish();
        Intent obj = new Intent(this,StepOneActivity.class);
        startActivity(obj);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back just finishes; returning true consumes the key so the default handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
