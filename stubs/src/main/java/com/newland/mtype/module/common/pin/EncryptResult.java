/* Stand-in for the terminal maker's SDK type EncryptResult (the N910 SDK can't be had). Cipher text and the KSN of the key used. */
package com.newland.mtype.module.common.pin;

public class EncryptResult {
    private final byte[] encryptData;
    private final byte[] ksn;

    public EncryptResult(byte[] encryptData, byte[] ksn) {
        this.encryptData = encryptData;
        this.ksn = ksn;
    }

    public byte[] getEncryptData() {
        return encryptData;
    }

    /** The 10-byte key serial number the data was encrypted under. */
    public byte[] getKsn() {
        return ksn;
    }
}
