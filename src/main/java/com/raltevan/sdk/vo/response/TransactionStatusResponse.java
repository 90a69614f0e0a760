/*
 * Holds the host's record of one transaction as plain fields with getters and setters, filled in
 * one at a time and read back by the caller; nothing is checked or derived.
 */
package com.raltevan.sdk.vo.response;

import java.util.Date;

/** The host's status of a transaction. */
public class TransactionStatusResponse extends Response {

    /**
     * The String fields start as null and stay null until their setter is called.
     */
    private String transactionRefNo;
    private String merchantRefNo;
    private String transactionType;
    private String transactionMode;
    private String transactionStatus;
    /**
     * A double holds values such as 10.10 only approximately, and an amount that was never set
     * reads 0.0, the same as a zero amount.
     */
    private double amount;
    /**
     * Stored and returned by reference, so changing the Date after setTransactionDate or
     * getTransactionDate also changes this response.
     */
    private Date transactionDate;

    public String getTransactionRefNo() {
        return transactionRefNo;
    }

    public void setTransactionRefNo(String transactionRefNo) {
        this.transactionRefNo = transactionRefNo;
    }

    public String getMerchantRefNo() {
        return merchantRefNo;
    }

    public void setMerchantRefNo(String merchantRefNo) {
        this.merchantRefNo = merchantRefNo;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(String transactionMode) {
        this.transactionMode = transactionMode;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }
}
