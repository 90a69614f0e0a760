/*
 * Single-field wrapper that nests the txnSource string in its own JSON object.
 */
package com.raltevan.sdk.vo.request;

/** Where a transaction comes from (app name, app version, SDK). */
public class Source {

    private String txnSource;

    public void setTxnSource(String txnSource) {
        this.txnSource = txnSource;
    }
}
