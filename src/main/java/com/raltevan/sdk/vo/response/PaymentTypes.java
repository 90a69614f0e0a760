/*
 * Getter only: the list is filled from JSON and stays null when the key is absent.
 */
package com.raltevan.sdk.vo.response;

import java.util.List;

/** The payment types the merchant may take. */
public class PaymentTypes extends Response {

    private List<String> paymentTypes;

    public List<String> getPaymentTypes() {
        return paymentTypes;
    }
}
