/*
 * Request bean of a reference number and signature bytes; through ObjectMapperUtil the byte array
 * travels as a base64 JSON string.
 */
package com.raltevan.sdk.vo.request;

/** Signature of a transaction, sent to the signature host. */
public class AckTransaction {

    private String transactionRefNo;
    private byte[] signature;

    public void setTransactionRefNo(String transactionRefNo) {
        this.transactionRefNo = transactionRefNo;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
