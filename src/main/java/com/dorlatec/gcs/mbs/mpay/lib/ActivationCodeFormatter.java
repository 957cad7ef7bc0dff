/*
 * A TextWatcher that regroups an EditText's content after each edit. All dashes are dropped and
 * one is put before every fourth character, so ABCD1 becomes ABCD-1.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Writes an activation code in groups of four joined by '-', so 16 characters become 19.
 */
public class ActivationCodeFormatter implements TextWatcher {

    /**
     * Set while this watcher rewrites the text itself, because replace fires afterTextChanged
     * again.
     */
    private boolean formatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String code = s.toString().replace("-", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                formatted.append('-');
            }
            formatted.append(code.charAt(i));
        }
        // The text is rewritten only when the grouping differs, which also ends the nested call
        // that replace starts.
        if (!formatted.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
