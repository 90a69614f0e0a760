/*
 * Static helpers that turn amount text into two-decimal values through BigDecimal, rounding half
 * up, and mask a range of a card number; nothing is kept between calls.
 */
package com.raltevan.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Amount and card-number helpers for the card-reader paths. */
public class CardReaderUtility {

    /** The amount as a decimal string with two places ("150" becomes "150.00"); null stays null. */
    public static String formAmount(String amount) {
        if (amount == null) {
            return null;
        }
        // Trims before parsing, so " 150 " works; "12.345" rounds to "12.35", and text that is not
        // a number throws NumberFormatException.
        return new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static double formatAmount(String amount) {
        // Unlike formAmount there is no null check here, so a null amount throws
        // NullPointerException.
        return new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The sum of the amount and the cash-back amount, with two places. */
    public static String totalAmountWithCashBack(String amount, String cashBackAmount) {
        // The sum is taken before rounding, so "10.005" plus "0" gives "10.01"; both arguments
        // must be non-null numeric text.
        return new BigDecimal(amount.trim()).add(new BigDecimal(cashBackAmount.trim()))
                .setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The PAN with the characters from start (inclusive) to end (exclusive) replaced by mask. */
    public static String getMaskedPAN(String pan, int start, int end, char mask) {
        if (pan == null) {
            return null;
        }
        // Both bounds are clamped to the PAN: start 6 and end 20 on a 16-character PAN mask
        // indexes 6 to 15, and an end below start masks nothing.
        int from = Math.max(0, Math.min(start, pan.length()));
        int to = Math.max(from, Math.min(end, pan.length()));
        StringBuilder masked = new StringBuilder(pan);
        for (int i = from; i < to; i++) {
            masked.setCharAt(i, mask);
        }
        return masked.toString();
    }
}
