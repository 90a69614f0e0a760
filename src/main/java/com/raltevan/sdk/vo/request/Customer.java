/*
 * Customer bean nested in Transaction and EMITransaction. email and landline have getters but no
 * setters, so within this class they are filled only by field-based JSON mapping, while mobile,
 * name and address can be set in code; address nests an Address object in the JSON.
 */
package com.raltevan.sdk.vo.request;

/** Customer details of a sale. */
public class Customer {

    private String mobile;
    private String name;
    private Address address;
    private String email;
    private String landline;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public String getLandline() {
        return landline;
    }
}
