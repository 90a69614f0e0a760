package com.raltevan.sdk.vo.response;

/** Answer to the EMI bank-list and tenure-list requests. */
public class AcquirerBanks extends Response {
}
