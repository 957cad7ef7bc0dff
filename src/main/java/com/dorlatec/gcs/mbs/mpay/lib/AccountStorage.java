package com.dorlatec.gcs.mbs.mpay.lib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The card data of the payment screen that is showing, for PaymentService to hand to a reader.
 * NFCPayment and NFCPaymentActivity load it and clear it again in onStop.
 */
public class AccountStorage {

    /**
     * Status word "record not found", answered to READ RECORD while no card is loaded.
     */
    private static final byte[] RECORD_NOT_FOUND = new byte[] {0x6A, (byte) 0x83};
    private static final String SERVICE_CODE = "101";
    private static final int MAX_NAME_LENGTH = 26;

    private static String cardNumber;
    private static String firstName;
    private static String cvv;
    private static String expiry;
    private static String accnum;

    public static void setCardNumber(String cardNumber) {
        AccountStorage.cardNumber = cardNumber;
    }

    public static void setFirstName(String firstName) {
        AccountStorage.firstName = firstName;
    }

    public static void setCVV(String cvv) {
        AccountStorage.cvv = cvv;
    }

    /**
     * Expiry as YYMM, the form track 2 data takes.
     */
    public static void setExpiry(String expiry) {
        AccountStorage.expiry = expiry;
    }

    public static void setAccnum(String accnum) {
        AccountStorage.accnum = accnum;
    }

    /**
     * Record 1 of SFI 1, which the GPO reply points to: an EMV record template (70) holding the
     * track 2 equivalent data (57: card number, D, expiry, service code, security code as
     * discretionary data, F-padded to whole bytes) and the cardholder name (5F20), then 90 00.
     */
    public static byte[] configureReadRecResponse() {
        if (cardNumber == null) {
            return RECORD_NOT_FOUND;
        }
        byte[] track2 = packNibbles(cardNumber + "D" + expiry + SERVICE_CODE + (cvv == null ? "" : cvv));
        String holder = firstName == null ? "" : firstName.trim();
        byte[] name = holder.substring(0, Math.min(holder.length(), MAX_NAME_LENGTH))
                .getBytes(StandardCharsets.US_ASCII);

        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(0x70);
        record.write(2 + track2.length + 3 + name.length);
        record.write(0x57);
        record.write(track2.length);
        record.write(track2, 0, track2.length);
        record.write(0x5F);
        record.write(0x20);
        record.write(name.length);
        record.write(name, 0, name.length);
        record.write(0x90);
        record.write(0x00);
        return record.toByteArray();
    }

    private static byte[] packNibbles(String hex) {
        if (hex.length() % 2 != 0) {
            hex = hex + "F";
        }
        byte[] packed = new byte[hex.length() / 2];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = (byte) (Character.digit(hex.charAt(2 * i), 16) << 4
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return packed;
    }
}
