/*
 * Carries a card reader error together with the class and method that raised it and the reader's
 * log.
 */
package com.raltevan.sdk.exception;

/**
 * An error reported by the Miura card reader, or a reader state that stops a transaction.
 * {@link #getMessage()} is the message argument (an ErrorCodeEnum text or the reader's own
 * message); the class and method names and the reader logs travel with it.
 */
public class MiuraException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String methodName;
    /**
     * Transient so serializing the exception skips the logs, which may be any object; after
     * deserialization they read as null and toString leaves them out.
     */
    private final transient Object logs;

    public MiuraException(String className, String methodName, String message, Throwable cause, Object logs) {
        super(message, cause);
        this.className = className;
        this.methodName = methodName;
        this.logs = logs;
    }

    @Override
    public String toString() {
        return className + "." + methodName + ": " + getMessage() + (logs != null ? " | " + logs : "");
    }
}
