/*
 * A plain holder for the result of one PIN entry, filled by setters and read back by getters;
 * nothing is checked, and the byte arrays are stored as given.
 */
package com.raltevan.sdk.n910;

/**
 * One finished PIN entry: the encrypted PIN block, the KSN it was encrypted under, and whether the
 * cardholder bypassed the entry.
 */
public class PinVO {

    private byte[] pinblock;
    private byte[] pinKSN;
    /**
     * False until set, meaning not bypassed.
     */
    private boolean PINByPass;

    public byte[] getPinblock() {
        return pinblock;
    }

    public void setPinblock(byte[] pinblock) {
        this.pinblock = pinblock;
    }

    public byte[] getPinKSN() {
        return pinKSN;
    }

    public void setPinKSN(byte[] pinKSN) {
        this.pinKSN = pinKSN;
    }

    public boolean isPINByPass() {
        return PINByPass;
    }

    public void setPINByPass(boolean PINByPass) {
        this.PINByPass = PINByPass;
    }
}
