// Stand-in for the ME30S reader SDK's EMV transaction controller: the EMV steps run on the reader, which calls the
// listener back on its own thread.
package com.newland.mpos.payswiff.mtype.module.common.emv;

import java.math.BigDecimal;

public interface EmvTransController {

    /**
     * Starts the EMV steps with the inserted card (application selection, card data, cardholder verification on the
     * reader's keypad, first GENERATE AC asking for an online authorisation) and returns at once.
     *
     * @param transactionType EMV transaction type, tag 9C (0x00 goods and services, 0x01 cash, 0x09 cash back)
     */
    void startEmv(int transactionType, BigDecimal amount, BigDecimal otherAmount);

    /** Gives the issuer's answer to the card; called from onRequestOnline. */
    void secondIssuance(SecondIssuanceRequest request);
}
