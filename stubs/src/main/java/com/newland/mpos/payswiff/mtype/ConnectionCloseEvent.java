// Stand-in for the ME30S reader SDK's close event: sent to the close listener given at connect when the Bluetooth
// link ends, as success when the app disconnected and as failure when the link was lost.
package com.newland.mpos.payswiff.mtype;

import com.newland.mpos.payswiff.mtype.event.AbstractProcessDeviceEvent;

public class ConnectionCloseEvent extends AbstractProcessDeviceEvent {

    public ConnectionCloseEvent(boolean success) {
        super(success ? ProcessState.SUCCESS : ProcessState.FAILED);
    }
}
