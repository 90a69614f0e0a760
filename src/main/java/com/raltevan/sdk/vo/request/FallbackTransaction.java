/*
 * Adds one flag to Transaction; its JSON holds every inherited field plus fallbackTransaction,
 * false unless set.
 */
package com.raltevan.sdk.vo.request;

/** A chip card's fallback to swipe. */
public class FallbackTransaction extends Transaction {

    private boolean fallbackTransaction;

    public void setFallbackTransaction(boolean fallbackTransaction) {
        this.fallbackTransaction = fallbackTransaction;
    }
}
