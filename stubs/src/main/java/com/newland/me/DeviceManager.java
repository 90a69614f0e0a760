/* Stand-in for the terminal maker's SDK type DeviceManager (the N910 SDK can't be had). Connects to the built-in terminal, here the N910 stand-in (stubs.n910.N910Terminal). */
package com.newland.me;

import android.content.Context;

import com.newland.mtype.Device;

import stubs.n910.N910Terminal;

public class DeviceManager {
    private volatile Context context;

    DeviceManager() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Opens the link to the terminal; init must come first. */
    public void connect() {
        if (context == null) {
            throw new IllegalStateException("DeviceManager not initialised");
        }
        N910Terminal.terminal().connect();
    }

    public void disconnect() {
        N910Terminal.terminal().disconnect();
    }

    /** The terminal; isAlive() tells whether the link is open. */
    public Device getDevice() {
        return N910Terminal.terminal();
    }
}
