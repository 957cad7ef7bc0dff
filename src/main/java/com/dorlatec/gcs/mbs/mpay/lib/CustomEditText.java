/*
 * An EditText that calls a listener when Back is released while the input method is showing, and
 * then lets the default pre-IME handling run.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the Back key while the keyboard is up, before the keyboard takes it.
 */
public class CustomEditText extends EditText {

    public interface OnKeyPreImeListener {
        void onBackPressed();
    }

    private OnKeyPreImeListener onKeyPreImeListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener onKeyPreImeListener) {
        this.onKeyPreImeListener = onKeyPreImeListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up of Back triggers the listener, so one press gives one call; with no
        // listener set nothing extra happens.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onKeyPreImeListener != null) {
            onKeyPreImeListener.onBackPressed();
        }
        // The event is not consumed here, and the return value is whatever the default handling
        // gives.
        return super.onKeyPreIme(keyCode, event);
    }
}
