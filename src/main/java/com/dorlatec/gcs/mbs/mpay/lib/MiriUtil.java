/*
 * Holds process-wide static state and helpers used across screens: the MiriObject handed from the
 * launcher, the last card and ID status texts, and a private preferences file for account numbers
 * and expiry dates. It also provides date strings, OK dialogs, one shared session countdown, and
 * QR and Base64 image helpers. bifurcatePages splits a table's XML template into pages. Because
 * the fields are static, one screen's timer or status replaces another's. bifurcatePages needs a
 * table that already carries its template and images, since each page copies its image when built.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTemplatePage;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shared state and helpers of the app: the loaded MiriObject, the last account check results,
 * preferences, dates, dialogs, the session countdown, images and the template pages.
 */
public class MiriUtil {

    /**
     * Set by MainActivity from the stored account just before it opens PasswordActivity.
     */
    public static MiriObject miriObject;
    /**
     * These start as empty text, not null, so they can be shown or compared without a null check.
     */
    public static String miriCardStatusCode = "";
    public static String miriCardStatusMessage = "";
    public static String miriIdStatusCode = "";
    public static String miriIdStatusMessage = "";

    public static final String APP_VERSION = "Version ";
    /**
     * Port of every SOAP call; the setting mpay.soap.port overrides the HTTPS default.
     */
    public static final int SOAP_PORT = Integer.getInteger("mpay.soap.port", 443);

    /**
     * Remaining months -> one number period in milliseconds, after MiriData's table.
     */
    public static final Map<Integer, Long> timerMap = new HashMap<Integer, Long>();

    /**
     * Pages every template may hold; any other page of a template is a panel page.
     */
    private static final List<String> TEMPLATE_PAGES = Arrays.asList("Welcome", "Password",
            "Primary", "QRCode", "SelectPayment", "Support");
    /**
     * The file name of the private SharedPreferences behind every setPref and getPref call. The
     * four keys below hold the card and ID account numbers and expiry dates.
     */
    private static final String PREFERENCES = "MIRI_PREFERENCES";
    private static final String CARD_EXPIRY_DATE = "CARD_EXPIRY_DATE";
    private static final String CARD_ACCOUNT_NO = "CARD_ACCOUNT_NO";
    private static final String ID_EXPIRY_DATE = "ID_EXPIRY_DATE";
    private static final String ID_ACCOUNT_NO = "ID_ACCOUNT_NO";

    /**
     * The one live countdown, which startTimer cancels before replacing it.
     */
    private static CountDownTimer timer;

    static {
        // Index k of the table becomes key k, in milliseconds: an entry of 60 seconds at index 3
        // gives 3 -> 60000.
        int[] seconds = new MiriData().newNumberEveryXSecondTable;
        for (int months = 0; months < seconds.length; months++) {
            timerMap.put(months, seconds[months] * 1000L);
        }
    }

    /**
     * MiriDatabase writes a null String as the text 'null'; reading it back gives null again.
     */
    public static String removeNullStr(String value) {
        // Both null and the literal text null map to null, and any other value is returned
        // unchanged.
        return value == null || value.equals("null") ? null : value;
    }

    public static void showDialog(String message, Activity activity) {
        showDialog(null, message, activity);
    }

    /**
     * The dialog is not cancelable and OK has no listener, so it closes only through OK and
     * nothing runs afterwards; the two-argument form passes a null title.
     */
    public static void showDialog(String title, String message, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public static Object getIntentParameter(Intent intent, String key) {
        // Returns null when the intent has no extras or no value under key.
        return intent.getExtras() == null ? null : intent.getExtras().get(key);
    }

    public static String generateSHA256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // The UTF-8 bytes are hashed, and each of the 32 digest bytes becomes two lowercase
            // hex digits, so the result is always 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapping the checked exception lets callers use the hash without a try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The seed as text: SeedData travels as Base64 of ASCII digits (layout in MiriGen.readSeed).
     */
    public static String getSeedText(String seedData) {
        // The decoded bytes are read as US-ASCII, which fits a seed made of digits.
        return new String(Base64.decode(seedData, Base64.DEFAULT), StandardCharsets.US_ASCII);
    }

    /**
     * Card and ID values use separate keys, so storing one product's data leaves the other's as it
     * was.
     */
    public static void setCardExpiryDatePref(Context context, String expiryDate) {
        setPref(context, CARD_EXPIRY_DATE, expiryDate);
    }

    public static String getCardExpiryDatePref(Context context) {
        return getPref(context, CARD_EXPIRY_DATE);
    }

    public static void setCardAccountNoPref(Context context, String accountNo) {
        setPref(context, CARD_ACCOUNT_NO, accountNo);
    }

    public static String getCardAccountNoPref(Context context) {
        return getPref(context, CARD_ACCOUNT_NO);
    }

    public static void setIDExpiryDatePref(Context context, String expiryDate) {
        setPref(context, ID_EXPIRY_DATE, expiryDate);
    }

    public static void setIDAccountNoPref(Context context, String accountNo) {
        setPref(context, ID_ACCOUNT_NO, accountNo);
    }

    public static String getIDAccountNoPref(Context context) {
        return getPref(context, ID_ACCOUNT_NO);
    }

    private static void setPref(Context context, String key, String value) {
        // apply returns without waiting for the disk, but a later getPref in this process already
        // sees the new value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private static String getPref(Context context, String key) {
        // Returns null when the key was never stored; MiriGen treats null or empty as missing.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Today as MM.dd.yy, the journal's date form.
     */
    public static String getTodaysDate() {
        return convertDateToStr(new Date(), "MM.dd.yy");
    }

    public static String getCurrentTime() {
        return convertDateToStr(new Date(), "HH:mm:ss");
    }

    public static String convertDateToStr(Date date, String format) {
        // A new formatter is made per call with the device's default locale and time zone, so the
        // same instant can give different text on another device.
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Whole calendar months from this month to the expiry month, never below 0.
     */
    public static void updateRemainingMonths(MiriTable table, Date expiry) {
        // Only the year and month fields are compared and the day is ignored, so any day in next
        // month counts as 1.
        Calendar today = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.setTime(expiry);
        int months = (end.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - today.get(Calendar.MONTH);
        // An expiry in a past month would give a negative count, which is clamped to 0.
        table.setRemainingMonths(Math.max(months, 0));
    }

    public static void startTimer(long millis, Context context, Class target) {
        startTimer(millis, context, target, null);
    }

    /**
     * One countdown at a time: it ticks every second with the remaining ms, and at the end the
     * callback gets null and the target screen, if any, opens in a new task.
     */
    public static void startTimer(long millis, final Context context, final Class target,
                                  final MiriCallBackInterface callBack) {
        // Cancelling first keeps a single timer, so a new call restarts the countdown instead of
        // adding a second one.
        stopTimer();
        // The 1000 ms interval makes onTick run about once a second with the milliseconds still
        // left.
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (callBack != null) {
                    callBack.onExecutionCompleted(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                // The field is cleared only if it still points at this timer, so a newer timer
                // started meanwhile stays reachable for stopTimer.
                if (timer == this) {
                    timer = null;
                }
                if (callBack != null) {
                    // Null marks the end for the callback, apart from the Long values that onTick
                    // passes.
                    callBack.onExecutionCompleted(null);
                }
                if (target != null) {
                    Intent intent = new Intent(context, target);
                    // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK drops
                    // the current task's screens so Back cannot return to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }
        }.start();
    }

    public static void stopTimer() {
        // Does nothing when no countdown is running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The digits of a number in groups of four, joined by spaces.
     */
    public static String getDynamicNumber(String number) {
        // Every non-digit is dropped first, so a dash-grouped number like 1234-5678-9 becomes 1234
        // 5678 9.
        String digits = number.replaceAll("[^0-9]", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 4) {
            if (i > 0) {
                grouped.append(' ');
            }
            grouped.append(digits, i, Math.min(i + 4, digits.length()));
        }
        return grouped.toString();
    }

    public static Bitmap generateQRCode_general(String text) throws WriterException {
        // ZXing is asked for a 300x300 matrix, and the size actually returned is read back instead
        // of assumed.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules become black and the rest white, filled row by row in the bitmap's
                // pixel order.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static String getDefaultImageString(Context context, int drawableId, Bitmap.CompressFormat format) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Quality 100 gives the least lossy JPEG, and PNG ignores this value.
        bitmap.compress(format, 100, image);
        // NO_WRAP keeps the Base64 on one line.
        return Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP);
    }

    public static String getDefaultImageBase64(Context context) {
        return getDefaultImageString(context, R.drawable.miri_android_default, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Splits the table's template XML (a product element holding one element per page, its HTML
     * as text and its background image named in the attribute image) into the table's pages and
     * panel list. The named pages always exist, empty where the template lacks them. A null table
     * is left alone.
     */
    public static void bifurcatePages(MiriTable table, int position) {
        // With no table there is nothing to fill, and no fields are touched.
        if (table == null) {
            return;
        }
        Map<String, MiriTemplatePage> pages = new HashMap<String, MiriTemplatePage>();
        ArrayList<String> panels = new ArrayList<String>();
        // Every fixed page is first added as an empty page with the DefaultImage name, so a
        // template lacking one still gives a page on lookup.
        for (String name : TEMPLATE_PAGES) {
            pages.put(name, templatePage(table, name, "DefaultImage", ""));
        }
        int count = 0;
        if (table.getXmlTemplate() != null) {
            try {
                // Only the direct children of the root element are read as pages.
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(table.getXmlTemplate())))
                        .getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Text and comment nodes between elements are skipped.
                    if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element element = (Element) nodes.item(i);
                    String name = element.getTagName();
                    String image = element.getAttribute("image");
                    MiriTemplatePage page = templatePage(table, name,
                            image.equals("") ? "DefaultImage" : image, element.getTextContent());
                    // A name outside the fixed list becomes a panel, numbered from 1 in document
                    // order, so the first such element gets position 1.
                    if (!TEMPLATE_PAGES.contains(name)) {
                        panels.add(name);
                        page.setAdditional(true);
                        page.setAdditionalPosition(panels.size());
                    }
                    // A repeated tag replaces the earlier page in the map, while a repeated panel
                    // name is added to the list again.
                    pages.put(name, page);
                    // count counts every page element read, fixed or panel and repeats included,
                    // not the size of the map.
                    count++;
                }
            } catch (Exception e) {
                // A parse failure leaves only the default pages and a count of 0; it is logged,
                // not thrown.
                Log.e("MiriUtil", "Template could not be read", e);
            }
        }
        // The fields are set even when the template is null or unreadable, so pages and panels
        // from an earlier call never survive.
        table.setMiriTemplatePages(pages);
        table.setPanelList(panels);
        table.setAdditionalPagesCount(panels.size());
        table.setNumberOfPages(count);
    }

    /**
     * Only Image1 to Image3 pick a stored image; any other name, DefaultImage included, leaves
     * Base64Image unset.
     */
    private static MiriTemplatePage templatePage(MiriTable table, String name, String image, String html) {
        MiriTemplatePage page = new MiriTemplatePage();
        page.setViewType(name);
        page.setImageAttributeName(image);
        page.setInnerHtml(html);
        if (image.equals("Image1")) {
            page.setBase64Image(table.getImage1());
        } else if (image.equals("Image2")) {
            page.setBase64Image(table.getImage2());
        } else if (image.equals("Image3")) {
            page.setBase64Image(table.getImage3());
        }
        return page;
    }
}
