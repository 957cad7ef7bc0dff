/*
 * Drives activation end to end on Robolectric against an IssuerServer, then checks what the app
 * stored. Each test first resets the app's statics and fills the step-one screen. Where it goes
 * on, it opens step two from the intent step one started, fills it and waits for the welcome
 * screen. The screens answer only after background requests to the server, so every check after a
 * submit goes through TestSupport.waitFor, which idles the main looper until the condition holds
 * or 20 s pass. Stored rows and preferences are then read back through TestSupport.
 */
package com.dorlatec.gcs.mbs.mpay;

import static com.dorlatec.gcs.mbs.mpay.TestSupport.dialogMessage;
import static com.dorlatec.gcs.mbs.mpay.TestSupport.rows;
import static com.dorlatec.gcs.mbs.mpay.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dorlatec.gcs.mbs.mpay.activity.MainActivity;
import com.dorlatec.gcs.mbs.mpay.activity.PasswordActivity;
import com.dorlatec.gcs.mbs.mpay.activity.StepOneActivity;
import com.dorlatec.gcs.mbs.mpay.activity.StepTwoActivity;
import com.dorlatec.gcs.mbs.mpay.activity.WelComeActivity;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import issuer.IssuerServer;

/**
 * Activation and the account check against the stand-in issuer server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private static IssuerServer server;

    /**
     * Started once for the whole class and stopped after its last test, so all three tests talk to
     * the same server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = IssuerServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static Intent next(Activity activity) {
        // Peeking leaves the intent queued, so a later getNextStartedActivity or assertion still
        // finds it.
        return shadowOf(activity).peekNextStartedActivity();
    }

    private static StepOneActivity submitCodes(String cardCode, String idCode) {
        StepOneActivity stepOne = Robolectric.setupActivity(StepOneActivity.class);
        ((EditText) stepOne.findViewById(R.id.et_code_part_one)).setText(cardCode);
        ((EditText) stepOne.findViewById(R.id.et_institute_name)).setText(idCode);
        stepOne.onSubmit(null);
        return stepOne;
    }

    /**
     * Step one, then step two as the user fills it; returns the step-two screen once the welcome
     * screen was asked for.
     */
    private static StepTwoActivity activate(String cardCode, String idCode) {
        final StepOneActivity stepOne = submitCodes(cardCode, idCode);
        // Step one starts step two only after its background request returns, so the test polls
        // until some activity start shows up.
        waitFor(() -> next(stepOne) != null);
        // Unlike next, this removes the intent from the queue.
        Intent toStepTwo = shadowOf(stepOne).getNextStartedActivity();
        assertEquals(StepTwoActivity.class.getName(), toStepTwo.getComponent().getClassName());
        assertNotNull(toStepTwo.getStringExtra("MIRI_CARD_ACTIVATION_TICKET"));
        assertNotNull(toStepTwo.getStringExtra("MIRI_ID_ACTIVATION_TICKET"));

        // Built from step one's intent so step two receives both activation tickets that were just
        // checked.
        final StepTwoActivity stepTwo = Robolectric.buildActivity(StepTwoActivity.class, toStepTwo).setup().get();
        ((EditText) stepTwo.findViewById(R.id.et_field_one)).setText("Anna");
        ((EditText) stepTwo.findViewById(R.id.et_field_two)).setText("Berg");
        ((EditText) stepTwo.findViewById(R.id.et_password)).setText(TestSupport.PASSWORD);
        ((EditText) stepTwo.findViewById(R.id.et_password_confirm)).setText(TestSupport.PASSWORD);
        stepTwo.onSend(null);
        waitFor(() -> next(stepTwo) != null);
        assertEquals(WelComeActivity.class.getName(), next(stepTwo).getComponent().getClassName());
        return stepTwo;
    }

    @Test
    public void activationStoresBothProductsAndOpensWelcome() {
        // The hyphens are stripped before typing, so the 16-character code typed here is exactly
        // the activation code asserted on the stored row below.
        StepTwoActivity stepTwo = activate("CYENIL01-IXFK-J39O".replace("-", ""), "LWTCF70852PP6P7L");

        // One row per activated product; the first row is the card.
        List stored = rows(stepTwo, TABLE.MIRI_DB);
        assertEquals(2, stored.size());
        MiriTable card = (MiriTable) stored.get(0);
        assertEquals("CYENIL01IXFKJ39O", card.getActivationCode());
        // MaxAppFailures is kept as the text the server's reply gave.
        assertEquals("3", card.getMaxAppFailures());
        assertTrue(MiriUtil.getCardAccountNoPref(stepTwo).matches("[0-9]{7}"));
        assertTrue(MiriUtil.getIDAccountNoPref(stepTwo).matches("[0-9]{7}"));
    }

    @Test
    public void unknownCodeShowsTheServersMessage() {
        // Nothing is started for an unknown code; the server's error text reaches the user only as
        // a dialog, so the test waits for that message.
        submitCodes("ZZZZZZ01ZZZZZZZZ", "LWTCF70852PP6P7L");
        waitFor(() -> "Activation code not found".equals(dialogMessage()));
    }

    @Test
    public void accountCheckWithUpdateReadyStoresTheNewTemplate() {
        final StepTwoActivity stepTwo = activate("5TAGYB01Z9OVJEAI", "2PJQ6Z990ODFIIO3");
        // After activation the launcher and the password screen are opened. The test then waits
        // until the account check has replaced the stored card template with one holding
        // Revision="2".
        Robolectric.setupActivity(MainActivity.class);
        Robolectric.setupActivity(PasswordActivity.class);
        waitFor(() -> ((MiriTable) rows(stepTwo, TABLE.MIRI_DB).get(0)).getXmlTemplate().contains("Revision=\"2\""));
        // Once the new template is stored, the card status static holds the code 518 from the
        // account check.
        assertEquals("518", MiriUtil.miriCardStatusCode);
    }
}
