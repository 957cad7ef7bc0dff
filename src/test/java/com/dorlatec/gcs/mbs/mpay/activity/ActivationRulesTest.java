/*
 * Checks the local input rules of both activation screens on Robolectric, with no server: each bad
 * entry must put up its own dialog text and start no activity. Step one gets pairs in which one
 * code stays valid, so only the other code's check can fail. Step two is corrected one field at a
 * time until the nickname check is the last one left. A separate test checks how typed card codes
 * are grouped.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import static com.dorlatec.gcs.mbs.mpay.TestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The input checks of activation step one and step two: each wrong entry gives its
 * message and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationRulesTest {

    private StepOneActivity stepOne;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Returns the newest dialog's message. Since every refusal opens a new dialog, the value is
     * the answer to this submit.
     */
    private String submit(String cardCode, String idCode) {
        ((EditText) stepOne.findViewById(R.id.et_code_part_one)).setText(cardCode);
        ((EditText) stepOne.findViewById(R.id.et_institute_name)).setText(idCode);
        stepOne.onSubmit(null);
        return dialogMessage();
    }

    @Test
    public void stepOneChecksTheIdCodeThenTheCardCode() {
        stepOne = Robolectric.setupActivity(StepOneActivity.class);
        // The card code is valid here, so the empty ID code is what is refused.
        assertEquals("Enter MiriID Activation Code", submit(TestSupport.CARD_CODE, ""));
        // A 12-character ID code is called wrong rather than mismatched.
        assertEquals("Wrong MiriID Activation Code", submit(TestSupport.CARD_CODE, "SN2KAO022HPO"));
        // A full 16-character ID code that still is not accepted gets the mismatch text instead.
        assertEquals("Activation code of MiriID does not match with Product App",
                submit(TestSupport.CARD_CODE, "SN2KAO012HPOAMA0"));
        // The same two cases for the card code, while the ID code stays valid.
        assertEquals("Wrong MiriCard Activation Code", submit("CQ4IY101W40T", TestSupport.ID_CODE));
        assertEquals("Activation code of Miricard does not match with Product App",
                submit("CQ4IY102W40TWO3U", TestSupport.ID_CODE));
        // None of the five refusals started a screen.
        assertNull(shadowOf(stepOne).getNextStartedActivity());
    }

    @Test
    public void typedCodeIsShownInGroupsOfFour() {
        stepOne = Robolectric.setupActivity(StepOneActivity.class);
        EditText field = stepOne.findViewById(R.id.et_code_part_one);
        // Appending one character at a time gives the field a text change per keystroke, as typing
        // does, rather than a single change from setText.
        for (char c : TestSupport.CARD_CODE.toCharArray()) {
            field.append(String.valueOf(c));
        }
        // 16 characters come back as four groups of four joined by hyphens, 19 characters in all.
        assertEquals("CQ4I-Y101-W40T-WO3U", field.getText().toString());
    }

    @Test
    public void stepTwoChecksNamesPasswordAndNickname() {
        // Set up without an intent, so there are no tickets; every check below fails before
        // anything could be sent.
        StepTwoActivity stepTwo = Robolectric.setupActivity(StepTwoActivity.class);
        ((EditText) stepTwo.findViewById(R.id.et_field_one)).setText("Anna");
        ((EditText) stepTwo.findViewById(R.id.et_field_two)).setText("  ");
        stepTwo.onSend(null);
        assertEquals("Invalid Activation Field(s)", dialogMessage());

        ((EditText) stepTwo.findViewById(R.id.et_field_two)).setText("Berg");
        ((EditText) stepTwo.findViewById(R.id.et_password)).setText("abc");
        ((EditText) stepTwo.findViewById(R.id.et_password_confirm)).setText("abc");
        stepTwo.onSend(null);
        assertEquals("Password Min 4 characters", dialogMessage());

        ((EditText) stepTwo.findViewById(R.id.et_password)).setText(TestSupport.PASSWORD);
        ((EditText) stepTwo.findViewById(R.id.et_password_confirm)).setText(TestSupport.PASSWORD + "x");
        stepTwo.onSend(null);
        assertEquals("Passwords do not match, Please try again", dialogMessage());

        ((EditText) stepTwo.findViewById(R.id.et_password_confirm)).setText(TestSupport.PASSWORD);
        ((EditText) stepTwo.findViewById(R.id.et_device_id)).setText(" ");
        stepTwo.onSend(null);
        assertEquals("Please Enter App Nickname", dialogMessage());
        // None of the four refused sends started a screen.
        assertNull(shadowOf(stepTwo).getNextStartedActivity());
    }
}
