/* Stand-in for the terminal maker's SDK type Device (the N910 SDK can't be had). The terminal as the connection manager hands it out. */
package com.newland.mtype;

import java.util.Date;

/** A connected terminal: its state, its clock and its modules. */
public interface Device {
    boolean isAlive();

    DeviceInfo getDeviceInfo();

    void setDeviceDate(Date date);

    /** The module of the given kind; throws DeviceRTException when the device is not connected. */
    Module getModule(ModuleType type);
}
