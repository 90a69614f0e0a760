/* Stand-in for the terminal maker's SDK type EmvTransController (the N910 SDK can't be had). The EMV kernel's transaction handle. */
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

/** Drives one EMV transaction; each step's answer lets the kernel go on to the next callback. */
public interface EmvTransController {
    /**
     * Starts the transaction on the card the reader found. transType 0 is goods/services, 1 is
     * cash; processType names the transaction (1 sale, 3 cash, 4 cash back, 12 pre-authorisation).
     * An amount outside 0.01..9999999999.99 throws "amt out of range".
     */
    void startEmv(int transType, int processType, BigDecimal amount, BigDecimal otherAmount, boolean forceOnline,
                  boolean isSimpleFlow);

    void sendAmtInputResult(BigDecimal amount);

    /** Ends a contactless transaction after the host answered: true approved, false declined. */
    void doEmvFinish(boolean isApproved);

    /** Hands the host's answer to the card for its second GENERATE AC. */
    void secondIssuance(SecondIssuanceRequest request);

    /** The PIN block entered, or an empty array for a bypass. */
    void sendPinInputResult(byte[] pinBlock);

    void selectApplication(byte[] aid);

    void transferConfirm(boolean isConfirm);
}
