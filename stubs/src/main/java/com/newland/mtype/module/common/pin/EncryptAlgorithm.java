/* Stand-in for the terminal maker's SDK type EncryptAlgorithm (the N910 SDK can't be had). Cipher mode and key scheme of a data encryption. */
package com.newland.mtype.module.common.pin;

public class EncryptAlgorithm {
    public enum KeyMode { CBC }

    public enum ManufacturerAlgorithm { DUKPT }

    private final KeyMode keyMode;
    private final ManufacturerAlgorithm algorithm;

    public EncryptAlgorithm(KeyMode keyMode, ManufacturerAlgorithm algorithm) {
        this.keyMode = keyMode;
        this.algorithm = algorithm;
    }

    public KeyMode getKeyMode() {
        return keyMode;
    }

    public ManufacturerAlgorithm getAlgorithm() {
        return algorithm;
    }
}
