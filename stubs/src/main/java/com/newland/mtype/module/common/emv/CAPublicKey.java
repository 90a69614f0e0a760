/* Stand-in for the terminal maker's SDK type CAPublicKey (the N910 SDK can't be had). A certification authority public key for offline data authentication. */
package com.newland.mtype.module.common.emv;

public class CAPublicKey {
    private final int index;
    private final int hashAlgorithm;
    private final int keyAlgorithm;
    private final byte[] modulus;
    private final byte[] exponent;
    private final byte[] checksum;

    public CAPublicKey(int index, int hashAlgorithm, int keyAlgorithm, byte[] modulus, byte[] exponent, byte[] checksum,
                       String expirationDate) {
        this.index = index;
        this.hashAlgorithm = hashAlgorithm;
        this.keyAlgorithm = keyAlgorithm;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
    }

    public int getIndex() {
        return index;
    }

    /** 1: SHA-1 (EMV Book 2). */
    public int getHashAlgorithm() {
        return hashAlgorithm;
    }

    /** 1: RSA. */
    public int getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public byte[] getExponent() {
        return exponent;
    }

    /** SHA-1 over RID, index, modulus and exponent. */
    public byte[] getChecksum() {
        return checksum;
    }
}
