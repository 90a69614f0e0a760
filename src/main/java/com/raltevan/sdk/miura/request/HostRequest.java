/*
 * Collects the card data for the host request; the reader driver fills it in step by step. The
 * driver sets each data field only when a reply carries it, so values from earlier steps survive
 * later ones. The driver recomputes the four flags on every successful step. The accessors do no
 * checks.
 */
package com.raltevan.sdk.miura.request;

/**
 * The card data the reader hands over for the host: how the card was read, the encrypted tracks,
 * ICC data and PIN block with their key serial numbers, the masked card number and track, and
 * the reader's decisions. One object per transaction, updated by each step of the reader.
 */
public class HostRequest {

    private String terminalId;
    /**
     * The driver stores the key serial number as upper-case hex text.
     */
    private String ksn;
    private byte[] iccData;
    /**
     * The encrypted tracks are stored as hex and keep their old value when a reply carries none.
     */
    private String track1;
    private String track2;
    /**
     * The PIN block and its key serial number are also stored as hex.
     */
    private String pinData;
    private String pinKsn;
    /**
     * The masked card number, masked track and service code are stored as the reply's UTF-8 text,
     * not as hex.
     */
    private String maskedPan;
    private String maskedTrack;
    private String serviceCode;
    private String tipAmount;
    private String cashbackAmount;
    /**
     * Kept as the text "true" or "false", taken from the driver's fallback option, rather than as
     * a boolean.
     */
    private String isFallbackTransaction;
    /**
     * The driver sets these four flags from the card status of the latest successful step. A chip
     * status that is online, waiting or completed counts as EMV.
     */
    private boolean emvTransaction;
    private boolean swipeTransaction;
    private boolean terminalDeclined;
    private boolean transactionApproved;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    /** The encrypted ICC data: of the online request, and after the host's reply the updated data. */
    public byte[] getIccData() {
        return iccData;
    }

    public void setIccData(byte[] iccData) {
        this.iccData = iccData;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getPinData() {
        return pinData;
    }

    public void setPinData(String pinData) {
        this.pinData = pinData;
    }

    public String getPinKsn() {
        return pinKsn;
    }

    public void setPinKsn(String pinKsn) {
        this.pinKsn = pinKsn;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getMaskedTrack() {
        return maskedTrack;
    }

    public void setMaskedTrack(String maskedTrack) {
        this.maskedTrack = maskedTrack;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    /** The tip keyed in on the reader, as a decimal amount, or null. */
    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    /** The cash-back amount as 12 digits in minor units (EMV n12), e.g. "000000005000". */
    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    /** "true" when the card was swiped after its chip could not be read. */
    public String getIsFallbackTransaction() {
        return isFallbackTransaction;
    }

    public void setIsFallbackTransaction(String isFallbackTransaction) {
        this.isFallbackTransaction = isFallbackTransaction;
    }

    /**
     * True for a chip card at any stage, including after the reader's final decision.
     */
    public boolean isEMVTransaction() {
        return emvTransaction;
    }

    public void setEMVTransaction(boolean emvTransaction) {
        this.emvTransaction = emvTransaction;
    }

    /**
     * True only while the latest status is a swiped card.
     */
    public boolean isSwipeTransaction() {
        return swipeTransaction;
    }

    public void setSwipeTransaction(boolean swipeTransaction) {
        this.swipeTransaction = swipeTransaction;
    }

    /** The reader declined the card before going online. */
    public boolean isTerminalDeclined() {
        return terminalDeclined;
    }

    public void setTerminalDeclined(boolean terminalDeclined) {
        this.terminalDeclined = terminalDeclined;
    }

    /** The reader's final decision on a chip card, after the host's reply. */
    public boolean isTransactionApproved() {
        return transactionApproved;
    }

    public void setTransactionApproved(boolean transactionApproved) {
        this.transactionApproved = transactionApproved;
    }
}
