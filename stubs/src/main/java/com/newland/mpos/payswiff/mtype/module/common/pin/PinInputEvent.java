// Stand-in for the ME30S reader SDK's PIN entry event.
package com.newland.mpos.payswiff.mtype.module.common.pin;

import com.newland.mpos.payswiff.mtype.event.AbstractProcessDeviceEvent;

public class PinInputEvent extends AbstractProcessDeviceEvent {

    private final byte[] encrypPin;
    private final byte[] ksn;
    private final int inputLen;

    public PinInputEvent(ProcessState state, byte[] encrypPin, byte[] ksn, int inputLen) {
        super(state);
        this.encrypPin = encrypPin;
        this.ksn = ksn;
        this.inputLen = inputLen;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public byte[] getKsn() {
        return ksn;
    }

    /** Digits keyed in; 0 when the cardholder bypassed the PIN. */
    public int getInputLen() {
        return inputLen;
    }
}
