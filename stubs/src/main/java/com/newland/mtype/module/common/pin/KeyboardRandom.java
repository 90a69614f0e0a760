/* Stand-in for the terminal maker's SDK type KeyboardRandom (the N910 SDK can't be had). The on-screen key rectangles handed to the PIN pad. */
package com.newland.mtype.module.common.pin;

public class KeyboardRandom {
    private final byte[] coordinate;

    public KeyboardRandom(byte[] coordinate) {
        this.coordinate = coordinate;
    }

    public byte[] getCoordinate() {
        return coordinate;
    }
}
