/*
 * Checks where the launcher MainActivity sends the user: with no stored account to the intro page,
 * with one to the password page after loading the card into the static MiriUtil.miriObject,
 * finishing itself in both cases. A third test checks that Next on the intro page opens
 * StepOneActivity.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher and the intro page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Clears any stored account, so the first test sees a new user.
        TestSupport.reset();
    }

    @Test
    public void newUserGoesToIntro() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MiriIntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void storedAccountGoesToPasswordWithTheCardLoaded() {
        MiriIntroActivity intro = Robolectric.setupActivity(MiriIntroActivity.class);
        TestSupport.storeAccount(intro);
        // Drops the starts queued while storing the account, so the next start read is
        // MainActivity's own.
        shadowOf(intro).clearNextStartedActivities();
        // Clearing the static object proves MainActivity reloads the card itself rather than
        // reusing what storeAccount left.
        MiriUtil.miriObject = null;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(MiriProduct.MiriCard, MiriUtil.miriObject.getPrimaryMiriProduct().getMiriProduct());
        // The loaded primary product carries the stored activation code.
        assertEquals(TestSupport.CARD_CODE, MiriUtil.miriObject.getPrimaryMiriProduct().getActivationCode());
    }

    @Test
    public void introNextOpensStepOne() {
        MiriIntroActivity intro = Robolectric.setupActivity(MiriIntroActivity.class);
        intro.onClickNext(null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(StepOneActivity.class.getName(), next.getComponent().getClassName());
    }
}
