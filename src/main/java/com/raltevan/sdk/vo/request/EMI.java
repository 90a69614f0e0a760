/*
 * One bean carries whichever EMI selection a request needs: unset Long ids stay null, while
 * minBankAmount is a primitive double and defaults to 0.0. AcquirerBank and EMITenure extend it,
 * so bank and tenure answers carry these fields too and can be passed back as the selection.
 */
package com.raltevan.sdk.vo.request;

/** EMI choice: acquirer bank, its EMI plan, the amount the banks are listed for, or a payment option code. */
public class EMI {

    private Long acquirerId;
    private Long acquirerEmiMappingId;
    private double minBankAmount;
    private Long paymentOptionCode;

    public Long getAcquirerId() {
        return acquirerId;
    }

    public void setAcquirerId(Long acquirerId) {
        this.acquirerId = acquirerId;
    }

    public Long getAcquirerEmiMappingId() {
        return acquirerEmiMappingId;
    }

    public void setAcquirerEmiMappingId(Long acquirerEmiMappingId) {
        this.acquirerEmiMappingId = acquirerEmiMappingId;
    }

    public double getMinBankAmount() {
        return minBankAmount;
    }

    public void setMinBankAmount(double minBankAmount) {
        this.minBankAmount = minBankAmount;
    }

    public void setPaymentOptionCode(Long paymentOptionCode) {
        this.paymentOptionCode = paymentOptionCode;
    }
}
