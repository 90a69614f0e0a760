/*
 * Reports a failed call to the payment host as a checked exception that carries only the message
 * meant for the app.
 */
package com.raltevan.sdk.exception;

/**
 * A call to the payment host failed: the host could not be reached, it answered with an error, or
 * its answer could not be read or written as JSON. The message is the text handed to the app.
 */
public class ServiceCallException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceCallException(String message) {
        super(message);
    }
}
