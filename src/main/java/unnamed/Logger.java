/*
 * Static helpers write to the Android log under one fixed tag. String.valueOf turns a null message
 * into the text "null" rather than throwing, and log writes at the same level as info. Subclasses
 * supply the instance log, which also takes a caller frame, a terminal id and a category.
 */
package unnamed;

import android.util.Log;

/**
 * Logging for the SDK. The static methods serve the reader code; the instance form is what
 * {@link AppLogger} writes for the payment layer.
 */
public abstract class Logger {

    private static final String TAG = "RaltevanSDK";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void verbose(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public abstract void log(StackTraceElement caller, String terminalId, String message, String category);
}
