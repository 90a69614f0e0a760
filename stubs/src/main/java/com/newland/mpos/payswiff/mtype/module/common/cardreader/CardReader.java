// Stand-in for the ME30S reader SDK's card reader module: waits on the reader for a card at the slots asked for.
package com.newland.mpos.payswiff.mtype.module.common.cardreader;

import com.newland.mpos.payswiff.mtype.ModuleType;
import com.newland.mpos.payswiff.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface CardReader {

    /**
     * Returns at once; the listener gets one event on the reader's thread: success with the slot the card came
     * through, or failure when no card came within the timeout or the link was lost.
     */
    void openCardReader(ModuleType[] slots, long timeout, TimeUnit unit, DeviceEventListener<OpenCardReaderEvent> listener);
}
