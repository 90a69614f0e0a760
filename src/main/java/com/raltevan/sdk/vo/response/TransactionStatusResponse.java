package com.raltevan.sdk.vo.response;

/** The host's status of a transaction. */
public class TransactionStatusResponse extends Response {
}
