/* Stand-in for the terminal maker's SDK type DeviceType (the N910 SDK can't be had). Named by the present DeviceInfoResponse only; no job uses it. */
package com.newland.mtype;

public enum DeviceType {
    UNKNOWN, ME30, ME31, ME11, IM81, ME30C, ME30S, ME31_NEW
}
