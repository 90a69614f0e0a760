// Stand-in for the ME30S reader SDK's PIN module: the cardholder keys the PIN in on the reader.
package com.newland.mpos.payswiff.mtype.module.common.pin;

import com.newland.mpos.payswiff.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface PinInput {

    /**
     * Returns at once; the listener gets one event on the reader's thread: success with the encrypted ISO format 0
     * PIN block, cancel, or failure (timeout, link lost).
     */
    void startStandardPinInput(String acctNo, int maxLen, long timeout, TimeUnit unit, DeviceEventListener<PinInputEvent> listener);
}
