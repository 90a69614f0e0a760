/*
 * Two-field request bean; pan and serviceCode are stored as given, with no masking or check, and
 * sent under those names.
 */
package com.raltevan.sdk.vo.request;

/** Asks the host whether a swiped card needs a PIN. */
public class PinCheck {

    private String pan;
    private String serviceCode;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
}
