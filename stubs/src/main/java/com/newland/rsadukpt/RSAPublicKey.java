/* Stand-in for the terminal maker's SDK type RSAPublicKey (the N910 SDK can't be had). The terminal's key-transport public key. */
package com.newland.rsadukpt;

public class RSAPublicKey {
    /** The modulus as upper-case hex text (ASCII bytes). */
    public final byte[] modulus;
    public final byte[] exponent;

    public RSAPublicKey(byte[] modulus, byte[] exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
