/*
 * Keeps one Context in a static UtilManager field, preferring the application context; each new
 * instance replaces it, so the last one constructed wins.
 */
package com.raltevan.sdk.util;

import android.content.Context;

/**
 * Makes the SDK's settings reachable where no Context is passed: after construction,
 * {@link UtilManager#getHostURL()} reads the host address stored for this context.
 */
public class Configurations {

    public Configurations(Context context) {
        UtilManager.configuredContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }
}
