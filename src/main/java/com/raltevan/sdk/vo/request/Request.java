/*
 * Envelope bean; data is typed Object, so the mapper serializes whatever payload bean is set by
 * that bean's own runtime fields, nested under the data key.
 */
package com.raltevan.sdk.vo.request;

/** The envelope every enveloped request travels in: session token, user reference and the payload. */
public class Request {

    private String token;
    private Long userRefNo;
    private Object data;

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserRefNo(Long userRefNo) {
        this.userRefNo = userRefNo;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
