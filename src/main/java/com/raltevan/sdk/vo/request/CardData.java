/*
 * Holds reader output for a transaction request: the text fields are stored as given, while the
 * two ICC fields are raw byte arrays that field-based JSON mapping sends as base64.
 */
package com.raltevan.sdk.vo.request;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;

/** Encrypted card data read by the reader (hex text, or raw bytes for ICC data). */
public class CardData {

    private String ksn;
    private byte[] encICCData;
    private String encTrack1;
    private String encTrack2;
    private String encPINData;
    private String pinKsn;
    private String maskedData;
    private byte[] encUpdatedIccData;

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    /** A KSN the reader gives as bytes travels as hex, as the Miura reader's does. */
    public void setKsn(byte[] ksn) {
        // ISOUtil.hexString turns the bytes into text, so both setKsn overloads leave the field a
        // String and the JSON carries a string either way.
        this.ksn = ISOUtil.hexString(ksn);
    }

    public void setEncICCData(byte[] encICCData) {
        this.encICCData = encICCData;
    }

    public String getEncTrack1() {
        return encTrack1;
    }

    public void setEncTrack1(String encTrack1) {
        this.encTrack1 = encTrack1;
    }

    public String getEncTrack2() {
        return encTrack2;
    }

    public void setEncTrack2(String encTrack2) {
        this.encTrack2 = encTrack2;
    }

    public void setEncPINData(String encPINData) {
        this.encPINData = encPINData;
    }

    public void setPinKsn(String pinKsn) {
        this.pinKsn = pinKsn;
    }

    public void setMaskedData(String maskedData) {
        this.maskedData = maskedData;
    }

    public void setEncUpdatedIccData(byte[] encUpdatedIccData) {
        this.encUpdatedIccData = encUpdatedIccData;
    }
}
