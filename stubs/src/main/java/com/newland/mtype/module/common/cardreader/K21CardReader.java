/* Stand-in for the terminal maker's SDK type K21CardReader (the N910 SDK can't be had). The built-in card reader. */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface K21CardReader extends Module {
    /**
     * Searches for a card on the given interfaces and reports once, through the listener: a
     * success event with the interface the card showed on, or a failed event with no result when
     * no card came within the timeout.
     */
    void openCardReader(ModuleType[] openReaders, boolean isCheckLowerPower, long timeout, TimeUnit timeUnit,
                        DeviceEventListener<K21CardReaderEvent> listener, SearchCardRule rule);
}
