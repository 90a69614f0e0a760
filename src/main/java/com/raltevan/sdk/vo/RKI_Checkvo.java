/*
 * One bean serves both directions: the four setters fill the request, while responseCode and
 * digitalEnvelope have only getters and are filled from the host's answer by field-based mapping.
 * Serializing sends all six fields, with the unset answer fields as null.
 */
package com.raltevan.sdk.vo;

/** Remote key injection check: request fields and the host's answer. */
public class RKI_Checkvo {

    private String rsaPublicKey;
    private String terminalID;
    private String token;
    private Long userID;
    private String responseCode;
    private String digitalEnvelope;

    public void setRsaPublicKey(String rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getDigitalEnvelope() {
        return digitalEnvelope;
    }
}
