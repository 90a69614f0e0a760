/* Stand-in for the terminal maker's SDK type DeviceEventListener (the N910 SDK can't be had). Event callback of the terminal's modules. */
package com.newland.mtype.event;

import android.os.Handler;

/** Receives a module's events; a non-null UI handler makes the terminal post the call there. */
public interface DeviceEventListener<T> {
    void onEvent(T event, Handler handler);

    Handler getUIHandler();
}
