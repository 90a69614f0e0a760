/* Stand-in for the terminal maker's SDK type SecondIssuanceRequest (the N910 SDK can't be had). The host's answer handed back to the card. */
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {
    private String authorisationResponseCode;
    private byte[] field55;

    public String getAuthorisationResponseCode() {
        return authorisationResponseCode;
    }

    /** The issuer's answer code (tag 8A), two characters such as "00". */
    public void setAuthorisationResponseCode(String authorisationResponseCode) {
        this.authorisationResponseCode = authorisationResponseCode;
    }

    /** The issuer's chip data (TLV: 8A, 91, scripts). */
    public void setField55(byte[] field55) {
        this.field55 = field55;
    }
}
