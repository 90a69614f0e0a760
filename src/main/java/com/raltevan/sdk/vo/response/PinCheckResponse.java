/*
 * Filled only from JSON; pinRequired reads false when its key is missing, and schemeName reads
 * null.
 */
package com.raltevan.sdk.vo.response;

/** Whether a swiped card needs a PIN, and its scheme. */
public class PinCheckResponse extends Response {

    private boolean pinRequired;
    private String schemeName;

    public boolean isPinRequired() {
        return pinRequired;
    }

    public String getSchemeName() {
        return schemeName;
    }
}
