/*
 * Receipt request bean with getters and setters for the contact and reference fields, while name
 * has a setter only. Any field left unset is sent as null, since the mapper writes every field.
 */
package com.raltevan.sdk.vo.request;

/** SMS / e-mail receipt request. */
public class NotifyRequest {

    private String mobile;
    private String email;
    private String transactionRefNo;
    private String name;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTransactionRefNo() {
        return transactionRefNo;
    }

    public void setTransactionRefNo(String transactionRefNo) {
        this.transactionRefNo = transactionRefNo;
    }

    public void setName(String name) {
        this.name = name;
    }
}
