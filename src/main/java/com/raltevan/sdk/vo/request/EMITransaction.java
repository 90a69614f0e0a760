/*
 * Request bean whose emi and customer nest as JSON objects; amount is a primitive double, so an
 * unset amount is sent as 0.0, and paymentOptionCode travels inside emi rather than here.
 */
package com.raltevan.sdk.vo.request;

/** EMI conversion of a sale, or the tenure-list request for a bank. */
public class EMITransaction {

    private double amount;
    private String transactionRefNo;
    private EMI emi;
    private Customer customer;

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTransactionRefNo(String transactionRefNo) {
        this.transactionRefNo = transactionRefNo;
    }

    public void setEmi(EMI emi) {
        this.emi = emi;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
