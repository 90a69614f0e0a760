// Stand-in for the ME30S reader SDK's base of the events that end an operation: success, failure
// or a cancel by the cardholder.
package com.newland.mpos.payswiff.mtype.event;

public abstract class AbstractProcessDeviceEvent implements DeviceEvent {

    public enum ProcessState { SUCCESS, FAILED, USER_CANCELED }

    private final ProcessState state;

    protected AbstractProcessDeviceEvent(ProcessState state) {
        this.state = state;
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
}
