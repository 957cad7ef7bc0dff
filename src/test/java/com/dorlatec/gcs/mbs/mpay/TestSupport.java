package com.dorlatec.gcs.mbs.mpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.dorlatec.gcs.mbs.mpay.activity.MainActivity;
import com.dorlatec.gcs.mbs.mpay.activity.PasswordActivity;
import com.dorlatec.gcs.mbs.mpay.callback.StepTwoCallBack;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.db.Tables;
import com.dorlatec.gcs.mbs.mpay.lib.AccountStorage;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import issuer.IssuerServer;

/**
 * Shared test steps: a stored account made the way activation makes it, waiting for the app's
 * background work, and reading what the user sees.
 */
public final class TestSupport {

    public static final String PASSWORD = "secret12";
    public static final String CARD_CODE = "CQ4IY101W40TWO3U";
    public static final String ID_CODE = "SN2KAO022HPOAMA0";
    public static final String CARD_ACCOUNT = "1234567";
    public static final String ID_ACCOUNT = "7654321";
    public static final String URL = "https://apps.example/clientappservices/ClientAppService.svc";

    private TestSupport() {
    }

    /**
     * Clears what the app keeps in statics between screens, as a fresh process would.
     */
    public static void reset() {
        MiriUtil.stopTimer();
        MiriUtil.miriObject = null;
        MiriUtil.miriCardStatusCode = "";
        MiriUtil.miriCardStatusMessage = "";
        MiriUtil.miriIdStatusCode = "";
        MiriUtil.miriIdStatusMessage = "";
        AccountStorage.setCardNumber(null);
    }

    /**
     * Stores a card and ID account through StepTwoCallBack with a step-two reply as the issuer
     * sends it (24 months ahead), then opens the launcher, which loads it into
     * MiriUtil.miriObject as the app does on every start.
     */
    public static void storeAccount(Activity context) {
        long now = System.currentTimeMillis();
        Map<String, String> reply = new HashMap<String, String>();
        reply.put("StatusCode", "0");
        reply.put("IssuerName", "Northwind Credit Union");
        reply.put("MaxAppFailures", "3");
        reply.put("Height", "320");
        reply.put("Width", "508");
        reply.put("SeedData", IssuerServer.makeSeed(new Random(1), now, 24, CARD_ACCOUNT, "453201"));
        reply.put("PrimaryXmlData", IssuerServer.template("Anna Berg", "Northwind Credit Union", 1));
        reply.put("SecondaryStatusCode", "0");
        reply.put("SecondarySeedData", IssuerServer.makeSeed(new Random(2), now, 24, ID_ACCOUNT, "900201"));
        reply.put("SecondaryXmlData", IssuerServer.template("Anna Berg", "Northwind Credit Union", 1));
        new StepTwoCallBack(context, MiriUtil.generateSHA256(PASSWORD), CARD_CODE, URL,
                "Northwind Credit Union", ID_CODE, URL, "Northwind Credit Union").onExecutionCompleted(reply);
        Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Opens the password screen, enters the password and presses the given button.
     */
    public static PasswordActivity login(String password, int buttonId) {
        PasswordActivity screen = Robolectric.setupActivity(PasswordActivity.class);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.onSubmit(screen.findViewById(buttonId));
        return screen;
    }

    /**
     * Runs the main looper until the condition holds, giving background tasks up to 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * The message of the newest dialog, or null when none was shown.
     */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    public static List rows(Activity context, TABLE table) {
        Tables.initialize();
        return MiriDatabase.getDataRows(table, null, new SqlHandler(context, SqlDbHelper.class));
    }
}
