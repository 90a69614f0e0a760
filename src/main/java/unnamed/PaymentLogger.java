/*
 * All seven methods share one four-argument shape: the caller's stack frame, a terminal id or URL,
 * and a message. They differ only in the level name and in whether the last argument is a category
 * or a data payload. Where the output goes is left to each implementation.
 */
package unnamed;

/** Leveled logging of the payment layer: caller frame, terminal id or URL, message, category or data. */
public interface PaymentLogger {

    void logEvent(StackTraceElement caller, String terminalId, String message, String category);

    void logDetail(StackTraceElement caller, String terminalId, String message, String data);

    void logMessage(StackTraceElement caller, String terminalId, String message, String category);

    void logDetails(StackTraceElement caller, String terminalId, String message, String data);

    void logData(StackTraceElement caller, String terminalId, String message, String data);

    void info(StackTraceElement caller, String terminalId, String message, String category);

    void debug(StackTraceElement caller, String terminalId, String message, String data);
}
