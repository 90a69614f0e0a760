/*
 * Declares the kinds of card transaction, from a plain sale to a refund.
 */
package com.raltevan.sdk.enums;

/** Transaction types; the constant's name is the value sent to the host. */
public enum TransactionTypeEnum {
    Sale,
    SaleWithCashBack,
    CashAtPOS,
    PreAuth,
    PreAuthCompletion,
    EMI,
    Refund
}
