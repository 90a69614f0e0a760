// Stand-in for the ME30S reader SDK's runtime error: a reader operation that could not be done (no link, no reader).
package com.newland.mpos.payswiff.mtype;

public class DeviceRTException extends RuntimeException {

    private final int code;

    public DeviceRTException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
