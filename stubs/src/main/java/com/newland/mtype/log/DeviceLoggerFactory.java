/* Stand-in for the terminal maker's SDK type DeviceLoggerFactory (the N910 SDK can't be had). Hands out loggers tagged with the class name. */
package com.newland.mtype.log;

public final class DeviceLoggerFactory {
    private DeviceLoggerFactory() {
    }

    public static DeviceLogger getLogger(Class<?> cls) {
        return new DeviceLogger(cls.getSimpleName());
    }
}
