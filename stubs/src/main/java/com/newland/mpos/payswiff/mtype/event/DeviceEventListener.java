// Stand-in for the ME30S reader SDK's event listener: the reader calls onEvent, on its own thread, when an operation
// it was given ends.
package com.newland.mpos.payswiff.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T extends DeviceEvent> {

    void onEvent(T event, Handler handler);

    Handler getUIHandler();
}
