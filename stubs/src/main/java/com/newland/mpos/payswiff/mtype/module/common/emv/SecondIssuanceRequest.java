// Stand-in for the ME30S reader SDK's issuer answer to the card.
package com.newland.mpos.payswiff.mtype.module.common.emv;

public class SecondIssuanceRequest {

    private String authorisationResponseCode;
    private byte[] field55;

    /** Two characters, e.g. "00" approved. */
    public void setAuthorisationResponseCode(String authorisationResponseCode) {
        this.authorisationResponseCode = authorisationResponseCode;
    }

    public String getAuthorisationResponseCode() {
        return authorisationResponseCode;
    }

    /** The issuer's ICC data (8A, 91, scripts). */
    public void setField55(byte[] field55) {
        this.field55 = field55;
    }
}
