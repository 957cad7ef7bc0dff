/*
 * A serializable row bean for a journal of payments with two Integer keys and nine String fields.
 */
package com.dorlatec.gcs.mbs.mpay.lib.db;

import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;

import java.io.Serializable;

public class JournalTable implements Serializable, ITable {

    /**
     * primaryKey and dbKey are stored as given, with no conversion.
     */
    private Integer primaryKey, dbKey;

    /**
     * Every String setter runs its value through MiriUtil.removeNullStr before storing it, so
     * getters return the converted value rather than the raw argument.
     */
    private String paymentType, datev, timev, binValue, amount, merchant, desc, selecteddate,
            receipt;

    public Integer getDbKey() {
        return dbKey;
    }

    public void setDbKey(Integer dbKey) {
        this.dbKey = dbKey;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = MiriUtil.removeNullStr(paymentType);
    }

    public String getDatev() {
        return datev;
    }

    public void setDatev(String datev) {
        this.datev = MiriUtil.removeNullStr(datev);
    }

    public String getTimev() {
        return timev;
    }

    /**
     * The parameter is named time but fills the timev field that getTimev returns.
     */
    public void setTimev(String time) {
        this.timev = MiriUtil.removeNullStr(time);
    }

    public String getBinValue() {
        return binValue;
    }

    public void setBinValue(String binValue) {
        this.binValue = MiriUtil.removeNullStr(binValue);
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = MiriUtil.removeNullStr(amount);
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = MiriUtil.removeNullStr(merchant);
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = MiriUtil.removeNullStr(desc);
    }

    public String getSelecteddate() {
        return selecteddate;
    }

    public void setSelecteddate(String selecteddate) {
        this.selecteddate = MiriUtil.removeNullStr(selecteddate);
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = MiriUtil.removeNullStr(receipt);
    }

    public Integer getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Integer primaryKey) {
        this.primaryKey = primaryKey;
    }
}
