/*
 * Carries the host's reference number for a refund, pre-auth completion or void, in addition to
 * what Response holds.
 */
package com.raltevan.sdk.vo.response;

/** Answer to a refund, pre-auth completion or void. */
public class TransactionResponse extends Response {

    private String referenceNumber;

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
}
