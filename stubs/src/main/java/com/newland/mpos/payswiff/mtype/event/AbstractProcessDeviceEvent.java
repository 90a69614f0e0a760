// Stand-in for the ME30S reader SDK's base of the events that end an operation: success, failure (with its cause)
// or a cancel by the cardholder.
package com.newland.mpos.payswiff.mtype.event;

public abstract class AbstractProcessDeviceEvent implements DeviceEvent {

    public enum ProcessState { SUCCESS, FAILED, USER_CANCELED }

    private final ProcessState state;
    private final Exception exception;

    protected AbstractProcessDeviceEvent(ProcessState state, Exception exception) {
        this.state = state;
        this.exception = exception;
    }

    @Override
    public boolean isSuccess() {
        return state == ProcessState.SUCCESS;
    }

    @Override
    public boolean isFailed() {
        return state == ProcessState.FAILED;
    }

    public boolean isUserCanceled() {
        return state == ProcessState.USER_CANCELED;
    }

    /** Why the operation failed, or null. */
    public Exception getException() {
        return exception;
    }
}
