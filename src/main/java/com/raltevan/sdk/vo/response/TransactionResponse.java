package com.raltevan.sdk.vo.response;

/** Answer to a refund, pre-auth completion or void. */
public class TransactionResponse extends Response {
}
