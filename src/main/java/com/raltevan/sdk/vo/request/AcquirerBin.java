/*
 * Write-only request bean whose field names acquirerId and maskTrack become the JSON keys through
 * field-based mapping.
 */
package com.raltevan.sdk.vo.request;

/** EMI eligibility check of a card for an acquirer. */
public class AcquirerBin {

    private Long acquirerId;
    private String maskTrack;

    public void setAcquirerId(Long acquirerId) {
        this.acquirerId = acquirerId;
    }

    public void setMaskTrack(String maskTrack) {
        this.maskTrack = maskTrack;
    }
}
