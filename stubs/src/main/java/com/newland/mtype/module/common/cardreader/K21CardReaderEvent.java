/* Stand-in for the terminal maker's SDK type K21CardReaderEvent (the N910 SDK can't be had). The built-in card reader's search event. */
package com.newland.mtype.module.common.cardreader;

public class K21CardReaderEvent extends OpenCardReaderEvent {
    public K21CardReaderEvent(State state, OpenCardReaderResult result) {
        super(state, result);
    }
}
