/* Stand-in for the terminal maker's SDK type OpenCardReaderEvent (the N910 SDK can't be had). The end of a card search. */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {
    private final OpenCardReaderResult result;

    public OpenCardReaderEvent(State state, OpenCardReaderResult result) {
        super(state);
        this.result = result;
    }

    /** Null when no card was found (timeout or cancel). */
    public OpenCardReaderResult getOpenCardReaderResult() {
        return result;
    }
}
