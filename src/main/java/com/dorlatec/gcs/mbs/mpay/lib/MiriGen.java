package com.dorlatec.gcs.mbs.mpay.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Makes the dynamic number with the password hash the user has just entered, on the calling
 * thread, and hands the table to the callback. generate is the work MiriNumberGenerator shares.
 */
public class MiriGen {

    private Activity activity;
    private String passwordHash;
    private MiriTable table;
    private Calendar calendar;
    private MiriCallBackInterface callBack;

    public MiriGen(Activity activity, String passwordHash, MiriTable table, boolean generate,
                   Calendar calendar, boolean payment, MiriProduct product, MiriCallBackInterface callBack) {
        this.activity = activity;
        this.passwordHash = passwordHash;
        this.table = table;
        this.calendar = calendar;
        this.callBack = callBack;
    }

    public void executeMiri() {
        callBack.onExecutionCompleted(generate(activity, passwordHash, table, calendar));
    }

    /**
     * Decrypts the table's seed and sets on the table what the screens show: account number,
     * expiry (MM/dd/yyyy, MM/yyyy and MM/yy), security code, the number for the period holding
     * the calendar's time (now when null), the period in seconds and the remaining months. An ID
     * product also keeps its account number and expiry in the preferences when they are missing.
     * A seed that does not decrypt leaves the table as it was.
     */
    static MiriTable generate(Context context, String passwordHash, MiriTable table, Calendar calendar) {
        try {
            MiriData data = readSeed(MiriUtil.getSeedText(CryptoUtil.decrypt(passwordHash, table.getSdrSeedData())));
            long time = calendar == null ? System.currentTimeMillis() : calendar.getTimeInMillis();
            long period = Math.floorDiv(time - data.getAccountStartDateTimeMS(), data.getOnePeriod() * 1000L);
            String expiryDate = MiriUtil.convertDateToStr(new Date(data.getAccountExpireDateTimeMS()), "MM/dd/yyyy");

            table.setAccountNumber(data.getAccountNumber());
            table.setExpiryDate(expiryDate);
            table.setExpiryString(data.getDisplayExpireMonth() + "/" + expiryDate.substring(6));
            table.setDisplayExpiry(data.getDisplayExpireMonth() + "/" + data.getDisplayExpireYear());
            table.setCvv(data.getAccountCVV());
            table.setMiriDynamicNumber(number(data, period));
            table.setDuration(data.getOnePeriod());
            MiriUtil.updateRemainingMonths(table, new Date(data.getAccountExpireDateTimeMS()));
            String idAccountNo = MiriUtil.getIDAccountNoPref(context);
            if (MiriProduct.MiriID.equals(table.getMiriProduct()) && (idAccountNo == null || idAccountNo.equals(""))) {
                MiriUtil.setIDAccountNoPref(context, data.getAccountNumber());
                MiriUtil.setIDExpiryDatePref(context, expiryDate);
            }
        } catch (Exception e) {
            Log.e("MiriGen", "No number: the seed could not be read", e);
        }
        return table;
    }

    /**
     * The seed text: fixed-width digits, [0,13) account start ms, [13,26) embedded ms, [26,28)
     * seed version, [28,31) issuer, [31,41) expiry MM/dd/yyyy, [41,51) combo lock key 1,
     * [51,951) digit table (90 rows of 10), [951,958) account number, [958,968) combo lock key 2,
     * [968,978) randomizer key, [978,984) BIN, [984,987) account man, [987,989) account months,
     * [989,992) security code.
     */
    static MiriData readSeed(String seed) throws ParseException {
        MiriData data = new MiriData();
        data.setAccountStartDateTimeMS(Long.parseLong(seed.substring(0, 13)));
        data.setEmbeddedDateTimeMS(Long.parseLong(seed.substring(13, 26)));
        data.setSeedVersion(Integer.parseInt(seed.substring(26, 28)));
        data.setIssuer(Integer.parseInt(seed.substring(28, 31)));
        String expiry = seed.substring(31, 41);
        data.setAccountExpireDateTimeMS(new SimpleDateFormat("MM/dd/yyyy").parse(expiry).getTime());
        data.setDisplayExpireMonth(expiry.substring(0, 2));
        data.setDisplayExpireYear(expiry.substring(8, 10));
        data.setComboLockKey1(digits(seed, 41, 51));
        data.setDigitArrayTable(digits(seed, 51, 951));
        data.setAccountNumber(seed.substring(951, 958));
        data.setComboLockKey2(digits(seed, 958, 968));
        data.setRandomizerKeyValue(digits(seed, 968, 978));
        data.setBinArray(digits(seed, 978, 984));
        data.setAccountMan(digits(seed, 984, 987));
        data.setAccountMonths(Integer.parseInt(seed.substring(987, 989)));
        data.setAccountCVV(seed.substring(989, 992));
        return data;
    }

    /**
     * The BIN, then the account number and the period's last two digits, each digit passed
     * through the period's row of the digit table, then the Luhn check digit; groups of four
     * joined by '-'.
     */
    static String number(MiriData data, long period) {
        String plain = data.getAccountNumber() + String.format("%02d", Math.floorMod(period, 100));
        StringBuilder digits = new StringBuilder();
        for (int digit : data.getBinArray()) {
            digits.append(digit);
        }
        for (int j = 0; j < plain.length(); j++) {
            int row = (int) Math.floorMod(period * plain.length() + j + data.getRandomizerKeyValue()[j], 90L);
            int column = (plain.charAt(j) - '0' + data.getComboLockKey1()[j] + data.getComboLockKey2()[j]) % 10;
            digits.append(data.getDigitArrayTable()[row * 10 + column]);
        }
        digits.append(luhnCheckDigit(digits));
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 4) {
            number.append(i > 0 ? "-" : "").append(digits, i, Math.min(i + 4, digits.length()));
        }
        return number.toString();
    }

    private static int luhnCheckDigit(CharSequence digits) {
        int sum = 0;
        for (int i = digits.length() - 1, k = 0; i >= 0; i--, k++) {
            int digit = digits.charAt(i) - '0';
            if (k % 2 == 0) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return (10 - sum % 10) % 10;
    }

    private static int[] digits(String seed, int start, int end) {
        int[] digits = new int[end - start];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = seed.charAt(start + i) - '0';
        }
        return digits;
    }
}
