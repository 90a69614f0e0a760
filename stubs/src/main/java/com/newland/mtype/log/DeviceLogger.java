/* Stand-in for the terminal maker's SDK type DeviceLogger (the N910 SDK can't be had). Logs to android.util.Log. */
package com.newland.mtype.log;

import android.util.Log;

public class DeviceLogger {
    private final String tag;

    DeviceLogger(String tag) {
        this.tag = tag;
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
