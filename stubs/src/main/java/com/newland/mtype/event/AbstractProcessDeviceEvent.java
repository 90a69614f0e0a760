/* Stand-in for the terminal maker's SDK type AbstractProcessDeviceEvent (the N910 SDK can't be had). Base of the card-reader and PIN events. */
package com.newland.mtype.event;

/** An event of a running operation: still processing, finished well, cancelled by the user, or failed. */
public abstract class AbstractProcessDeviceEvent {
    public enum State { PROCESSING, SUCCESS, USER_CANCELED, FAILED }

    private final State state;

    protected AbstractProcessDeviceEvent(State state) {
        this.state = state;
    }

    public boolean isSuccess() {
        return state == State.SUCCESS;
    }

    public boolean isProcessing() {
        return state == State.PROCESSING;
    }

    public boolean isUserCanceled() {
        return state == State.USER_CANCELED;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + state + "]";
    }
}
