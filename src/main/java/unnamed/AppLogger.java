/*
 * Turns every logging call into one Android log line under a tag taken from the owning class's
 * simple name. All the overridden methods go through write and differ only in priority: log,
 * logEvent, logMessage and info at INFO, logDetail, logDetails and debug at DEBUG, logData at
 * VERBOSE.
 */
package unnamed;

import android.util.Log;

/** The logger every SDK class creates for itself; it never throws. */
public class AppLogger extends Logger implements PaymentLogger {

    private final String tag;

    public AppLogger(Class<?> owner) {
        // With a null owner the fixed SDK tag is used instead of calling getSimpleName on null.
        this.tag = owner == null ? "RaltevanSDK" : owner.getSimpleName();
    }

    private void write(int priority, StackTraceElement caller, String terminalId, String message, String extra) {
        try {
            StringBuilder line = new StringBuilder();
            if (caller != null) {
                line.append(caller.getMethodName()).append(':').append(caller.getLineNumber()).append(' ');
            }
            if (terminalId != null) {
                line.append('[').append(terminalId).append("] ");
            }
            line.append(message);
            if (extra != null) {
                line.append(" | ").append(extra);
            }
            Log.println(priority, tag, line.toString());
        } catch (RuntimeException ignored) {
            // logging must never break a payment
        }
    }

    @Override
    public void log(StackTraceElement caller, String terminalId, String message, String category) {
        write(Log.INFO, caller, terminalId, message, category);
    }

    @Override
    public void logEvent(StackTraceElement caller, String terminalId, String message, String category) {
        write(Log.INFO, caller, terminalId, message, category);
    }

    @Override
    public void logDetail(StackTraceElement caller, String terminalId, String message, String data) {
        write(Log.DEBUG, caller, terminalId, message, data);
    }

    @Override
    public void logMessage(StackTraceElement caller, String terminalId, String message, String category) {
        write(Log.INFO, caller, terminalId, message, category);
    }

    @Override
    public void logDetails(StackTraceElement caller, String terminalId, String message, String data) {
        write(Log.DEBUG, caller, terminalId, message, data);
    }

    @Override
    public void logData(StackTraceElement caller, String terminalId, String message, String data) {
        write(Log.VERBOSE, caller, terminalId, message, data);
    }

    @Override
    public void info(StackTraceElement caller, String terminalId, String message, String category) {
        write(Log.INFO, caller, terminalId, message, category);
    }

    @Override
    public void debug(StackTraceElement caller, String terminalId, String message, String data) {
        write(Log.DEBUG, caller, terminalId, message, data);
    }
}
