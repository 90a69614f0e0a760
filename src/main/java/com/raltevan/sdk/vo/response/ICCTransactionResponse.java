/*
 * Sale answer on top of Response; iccdata arrives as base64 and is decoded to bytes by the mapper.
 * referenceNumber, amount and signatureRequired have getters only and come from the JSON, with
 * signatureRequired false when the key is absent; iccdata has a setter, and transactionStatus has
 * only a setter.
 */
package com.raltevan.sdk.vo.response;

/** Answer to a card or cash sale. */
public class ICCTransactionResponse extends Response {

    private byte[] iccdata;
    private String referenceNumber;
    private double amount;
    private boolean signatureRequired;
    private String transactionStatus;

    public byte[] getIccdata() {
        return iccdata;
    }

    public void setIccdata(byte[] iccdata) {
        this.iccdata = iccdata;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public double getAmount() {
        return amount;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }
}
