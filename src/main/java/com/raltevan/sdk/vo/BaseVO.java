/*
 * Write-only bean: its three private fields are set here and reach the JSON as userId, token and
 * merchantId through the field-based mapping that ObjectMapperUtil configures.
 */
package com.raltevan.sdk.vo;

/** Bare request of the device-update check: user, token and merchant. */
public class BaseVO {

    private Long userId;
    private String token;
    private Long merchantId;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }
}
