/*
 * Opens the welcome page once an account is stored and checks the loaded HTML, Back and Close.
 * setUp builds a fresh WelComeActivity for each test and clears its starts, so each test reads
 * only the start its own action caused.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The welcome page after activation: its template page, Back and Close.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * A new instance for each test, built in setUp after the account is stored.
     */
    private WelComeActivity welcome;

    @Before
    public void setUp() {
        TestSupport.reset();
        // An account has to be stored first, because the page shows the stored holder's name.
        TestSupport.storeAccount(Robolectric.setupActivity(MiriIntroActivity.class));
        welcome = Robolectric.setupActivity(WelComeActivity.class);
        // Drops the starts made by the intro and welcome setup.
        shadowOf(welcome).clearNextStartedActivities();
    }

    @Test
    public void showsTheWelcomePageWithTheHoldersName() {
        WebView page = welcome.findViewById(R.id.webview);
        // The WebView's last loaded data must hold the greeting with the stored holder's name.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Welcome, Anna Berg"));
    }

    @Test
    public void backMakesANumberAndOpensPassword() {
        // onKeyDown returns true, so the Back key is consumed rather than passed on.
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The password start may come after onKeyDown returns, so the test waits for it.
        TestSupport.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        String number = MiriUtil.miriObject.getPrimaryMiriProduct().getMiriDynamicNumber();
        // Back also leaves a dynamic number on the primary product, four dash-joined groups
        // starting 4532-01.
        assertTrue(number, number.matches("4532-01[0-9]{2}-[0-9]{4}-[0-9]{4}"));
    }

    @Test
    public void closeOpensTheLauncher() {
        // Close opens the launcher, MainActivity.
        welcome.onClose(null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
