/*
 * Holds a contactless card detection result: card type, serial number, ATQA and SAK. These are set
 * only by the constructors and read through getters.
 */
package com.newland.mtype.module.common.rfcard;

public class RFResult {
    private RFCardType rfcardType ;
    private byte[] cardSerialNo; //序列号
    private byte[] ATQA;
    private byte SAK ;

    /**
     * Returns the rfcardType field despite the different name.
     */
    public RFCardType getQpCardType() {
        return rfcardType;
    }

    public byte[] getCardSerialNo() {
        return cardSerialNo;
    }

    public byte[] getATQA() {
        return ATQA;
    }

    public byte getSAK() {
        return SAK;
    }

    /**
     * Leaves SAK at the byte default 0.
     */
    public RFResult(RFCardType rfcardType, byte[] cardSerialNo, byte[] ATQA) {
        this.rfcardType = rfcardType;
        // The arrays are kept as passed, and the getters return those same arrays.
        this.cardSerialNo = cardSerialNo;
        this.ATQA = ATQA;
    }

    public RFResult(RFCardType rfcardType, byte[] cardSerialNo, byte[] ATQA, byte SAK) {
        this.rfcardType = rfcardType;
        this.cardSerialNo = cardSerialNo;
        this.ATQA = ATQA;
        this.SAK = SAK;
    }
}
