// Stand-in for the ME30S reader SDK's EMV data of a step: the card number and the ICC data the reader built.
package com.newland.mpos.payswiff.mtype.module.common.emv;

public class EmvTransInfo {

    private final String cardNo;
    private final byte[] iccData;

    public EmvTransInfo(String cardNo, byte[] iccData) {
        this.cardNo = cardNo;
        this.iccData = iccData;
    }

    public String getCardNo() {
        return cardNo;
    }

    /**
     * BER-TLV: the clear EMV tags of the step, then C4 (masked PAN), C1/C7 (PIN KSN and encrypted PIN block, when
     * an online PIN was taken), C2 (the card's sensitive tags in a 70 template, encrypted) and C0 (its KSN).
     */
    public byte[] getIccData() {
        return iccData;
    }
}
