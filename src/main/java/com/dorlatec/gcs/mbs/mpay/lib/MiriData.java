/*
 * Mutable holder for account values, keys, tokens and lookup tables, with plain getters and
 * setters. Its fields are package-private, so code in this package can also read and write them
 * directly. The array setters and getters hand over the array reference itself, so callers and
 * this object share and change the same array. Only setAccountMonths adds logic: it also derives
 * onePeriod from a fixed table.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

public class MiriData {

    long embeddedDateTimeMS;
    long accountStartDateTimeMS;
    long accountExpireDateTimeMS;
    int seedVersion;
    int issuer;
    String accountNumber;
    /**
     * Until a setter replaces them, arrays start zero-filled at their declared sizes: 3 here, 6
     * for binArray, 10 for each key array, and 900 for digitArrayTable.
     */
    int[] accountMan = new int[3];
    int accountMonths, onePeriod;
    long activeLifeTime;
    /**
     * Has 37 entries, so setAccountMonths accepts 0 through 36; any other value throws
     * ArrayIndexOutOfBoundsException. The first and last entries are both 98.
     */
    int newNumberEveryXSecondTable[] = {98, 3, 6, 8, 11, 14, 16, 19, 22, 24, 27, 30, 32, 35, 38, 40, 43, 45, 48, 51,
            53, 56, 59, 62, 65, 67, 70, 72, 75, 77, 80, 82, 86, 88, 90, 93, 98};
    int binArray[] = new int[6];
    String accountCVV, displayExpireMonth, displayExpireYear;
    int[] comboLockKey1 = new int[10];
    int[] comboLockKey2 = new int[10];
    int[] randomizerKeyValue = new int[10];
    String encoderToken;
    String decoderToken;
    int digitArrayTable[] = new int[900];

    public long getEmbeddedDateTimeMS() {
        return embeddedDateTimeMS;
    }

    public void setEmbeddedDateTimeMS(long embeddedDateTimeMS) {
        this.embeddedDateTimeMS = embeddedDateTimeMS;
    }

    public long getAccountStartDateTimeMS() {
        return accountStartDateTimeMS;
    }

    public void setAccountStartDateTimeMS(long accountStartDateTimeMS) {
        this.accountStartDateTimeMS = accountStartDateTimeMS;
    }

    public long getAccountExpireDateTimeMS() {
        return accountExpireDateTimeMS;
    }

    public void setAccountExpireDateTimeMS(long accountExpireDateTimeMS) {
        this.accountExpireDateTimeMS = accountExpireDateTimeMS;
    }

    public int getSeedVersion() {
        return seedVersion;
    }

    public void setSeedVersion(int seedVersion) {
        this.seedVersion = seedVersion;
    }

    public int getIssuer() {
        return issuer;
    }

    public void setIssuer(int issuer) {
        this.issuer = issuer;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public int[] getAccountMan() {
        return accountMan;
    }

    public void setAccountMan(int[] accountMan) {
        this.accountMan = accountMan;
    }

    public int getAccountMonths() {
        return accountMonths;
    }

    public void setAccountMonths(int accountMonths) {
        this.accountMonths = accountMonths;
        // Keeps onePeriod in step with accountMonths. For example, setAccountMonths(2) sets
        // onePeriod to 6. A later setOnePeriod call overrides it, and writing accountMonths
        // directly in the field leaves onePeriod unchanged.
        this.onePeriod = newNumberEveryXSecondTable[accountMonths];
    }

    public long getActiveLifeTime() {
        return activeLifeTime;
    }

    public void setActiveLifeTime(long activeLifeTime) {
        this.activeLifeTime = activeLifeTime;
    }

    public int getOnePeriod() {
        return onePeriod;
    }

    public void setOnePeriod(int onePeriod) {
        this.onePeriod = onePeriod;
    }

    public int[] getBinArray() {
        return binArray;
    }

    public void setBinArray(int[] binArray) {
        this.binArray = binArray;
    }

    public String getAccountCVV() {
        return accountCVV;
    }

    public void setAccountCVV(String accountCVV) {
        this.accountCVV = accountCVV;
    }

    public String getDisplayExpireMonth() {
        return displayExpireMonth;
    }

    public void setDisplayExpireMonth(String displayExpireMonth) {
        this.displayExpireMonth = displayExpireMonth;
    }

    public String getDisplayExpireYear() {
        return displayExpireYear;
    }

    public void setDisplayExpireYear(String displayExpireYear) {
        this.displayExpireYear = displayExpireYear;
    }

    public int[] getComboLockKey1() {
        return comboLockKey1;
    }

    public void setComboLockKey1(int[] comboLockKey1) {
        this.comboLockKey1 = comboLockKey1;
    }

    public int[] getComboLockKey2() {
        return comboLockKey2;
    }

    public void setComboLockKey2(int[] comboLockKey2) {
        this.comboLockKey2 = comboLockKey2;
    }

    public int[] getRandomizerKeyValue() {
        return randomizerKeyValue;
    }

    public void setRandomizerKeyValue(int[] randomizerKeyValue) {
        this.randomizerKeyValue = randomizerKeyValue;
    }

    public String getEncoderToken() {
        return encoderToken;
    }

    public void setEncoderToken(String encoderToken) {
        this.encoderToken = encoderToken;
    }

    public String getDecoderToken() {
        return decoderToken;
    }

    public void setDecoderToken(String decoderToken) {
        this.decoderToken = decoderToken;
    }

    public int[] getDigitArrayTable() {
        return digitArrayTable;
    }

    public void setDigitArrayTable(int[] digitArrayTable) {
        this.digitArrayTable = digitArrayTable;
    }
}
