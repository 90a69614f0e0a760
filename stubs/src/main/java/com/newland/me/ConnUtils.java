/* Stand-in for the terminal maker's SDK type ConnUtils (the N910 SDK can't be had). Hands out the one DeviceManager. */
package com.newland.me;

public final class ConnUtils {
    private static final DeviceManager DEVICE_MANAGER = new DeviceManager();

    private ConnUtils() {
    }

    public static DeviceManager getDeviceManager() {
        return DEVICE_MANAGER;
    }
}
