/*
 * Signals that a card reader or printer could not be used; being an IOException, it passes through
 * ordinary I/O catch blocks.
 */
package com.raltevan.sdk.exception;

import java.io.IOException;

/**
 * A card reader or printer could not be reached or written to. The message is an
 * {@link com.raltevan.sdk.enums.ErrorCodeEnum} text.
 */
public class DeviceException extends IOException {

    private static final long serialVersionUID = 1L;

    public DeviceException(String message) {
        super(message);
    }
}
