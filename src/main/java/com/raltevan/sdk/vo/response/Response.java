/*
 * Base of the answer beans, whose subclasses inherit these three fields through field-based
 * mapping. dateTime has no setter and is filled by Jackson's default Date handling, while
 * UtilManager.errorMessage reads the code and message from error bodies.
 */
package com.raltevan.sdk.vo.response;

import java.util.Date;

/** The host's answer: response code ("00" = success), message and server time. */
public class Response {

    private String responseCode;
    private String responseMessage;
    private Date dateTime;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
