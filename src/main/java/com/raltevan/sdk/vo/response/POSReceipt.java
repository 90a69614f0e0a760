/*
 * Read-only receipt bean: with no setters, every field is filled by field-based JSON mapping from
 * the host's answer and read through getters for printing. Missing text fields stay null, missing
 * numbers read 0 and pinVerified reads false; UtilManager.checkStringNull turns such null text
 * into an empty string.
 */
package com.raltevan.sdk.vo.response;

/** Receipt data of a transaction, printed on the terminal. */
public class POSReceipt {

    private String acqMerchantId;
    private String acqName;
    private String acqTerminalId;
    private String aid;
    private String authCode;
    private String cardBrand;
    private String cardHolderName;
    private String cardMode;
    private String cardNumber;
    private String cardType;
    private String date;
    private String emiBankName;
    /**
     * The spelling gatwayReceiptNumber is the JSON key, so renaming the field would stop the value
     * from being read.
     */
    private String gatwayReceiptNumber;
    private String merchantAddress;
    private String merchantName;
    /**
     * Jackson matches keys by exact case, so merchantRefno must keep this case even though other
     * beans use merchantRefNo.
     */
    private String merchantRefno;
    private String tc;
    private String time;
    private String transactionMode;
    private String transactionType;
    private String tsi;
    private String tvr;
    /**
     * amount is a raw double; UtilManager.getRupeeAmount can print it with two decimals after
     * "Rs.", and getEMIAmountWithInterest can add emiPercentage to it.
     */
    private double amount;
    private double emiAmount;
    private double emiPercentage;
    private int emiTenure;
    /**
     * Both image byte arrays arrive as base64 text in the JSON and are decoded by the mapper.
     */
    private byte[] signatureImage;
    private byte[] acquirerImage;
    private boolean pinVerified;

    public String getAcqMerchantId() {
        return acqMerchantId;
    }

    public String getAcqName() {
        return acqName;
    }

    public String getAcqTerminalId() {
        return acqTerminalId;
    }

    public String getAid() {
        return aid;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getCardMode() {
        return cardMode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getDate() {
        return date;
    }

    public String getEmiBankName() {
        return emiBankName;
    }

    public String getGatwayReceiptNumber() {
        return gatwayReceiptNumber;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantRefno() {
        return merchantRefno;
    }

    public String getTc() {
        return tc;
    }

    public String getTime() {
        return time;
    }

    public String getTransactionMode() {
        return transactionMode;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTsi() {
        return tsi;
    }

    public String getTvr() {
        return tvr;
    }

    public double getAmount() {
        return amount;
    }

    public double getEmiAmount() {
        return emiAmount;
    }

    public double getEmiPercentage() {
        return emiPercentage;
    }

    public int getEmiTenure() {
        return emiTenure;
    }

    public byte[] getSignatureImage() {
        return signatureImage;
    }

    public byte[] getAcquirerImage() {
        return acquirerImage;
    }

    public boolean isPinVerified() {
        return pinVerified;
    }
}
