/* Stand-in for the terminal maker's SDK type PinInputEvent (the N910 SDK can't be had). A PIN entry step or its end. */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class PinInputEvent extends AbstractProcessDeviceEvent {
    /** The key just pressed, while the entry is still processing. */
    public enum NotifyStep { ENTER, BACKSPACE }

    private final NotifyStep notifyStep;

    public PinInputEvent(State state, NotifyStep notifyStep) {
        super(state);
        this.notifyStep = notifyStep;
    }

    public NotifyStep getNotifyStep() {
        return notifyStep;
    }
}
