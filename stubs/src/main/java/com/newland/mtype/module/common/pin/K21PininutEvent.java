/* Stand-in for the terminal maker's SDK type K21PininutEvent (the N910 SDK can't be had). The built-in PIN pad's event. */
package com.newland.mtype.module.common.pin;

public class K21PininutEvent extends PinInputEvent {
    private final byte[] encrypPin;
    private final byte[] ksn;
    private final int inputLen;

    public K21PininutEvent(State state, NotifyStep notifyStep, byte[] encrypPin, byte[] ksn, int inputLen) {
        super(state, notifyStep);
        this.encrypPin = encrypPin;
        this.ksn = ksn;
        this.inputLen = inputLen;
    }

    /** The encrypted PIN block (8 zero bytes when the entry was bypassed). */
    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public byte[] getKsn() {
        return ksn;
    }

    /** Digits entered; 0 for a bypass. */
    public int getInputLen() {
        return inputLen;
    }
}
