/* Stand-in for the terminal maker's SDK type DeviceRTException (the N910 SDK can't be had). A terminal failure with its error code. */
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {
    private final int code;

    public DeviceRTException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
