package com.raltevan.sdk.vo.response;

/** Answer to an EMI conversion. */
public class EMITransactionResponse extends Response {
}
