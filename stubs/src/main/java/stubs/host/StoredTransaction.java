/*
 * Stand-in for a payment host's transaction record: what PaymentHostServer keeps of each
 * transaction it receives, and what later calls (refund, capture, void, status, receipt,
 * signature, EMI conversion) read and change.
 */
package stubs.host;

import java.util.Date;

public final class StoredTransaction {

    public static final String APPROVED = "APPROVED";
    public static final String DECLINED = "DECLINED";
    /** Voided by /payments/void. */
    public static final String VOID = "VOID";
    /** Approved by the host, then declined by the card (iccComplete with DECLINED). */
    public static final String REVERSED = "REVERSED";

    public String referenceNumber;
    /** Sale, PreAuth, vasSale, EMI, SaleWithCashBack, CashAtPOS, Refund, PreAuthCompletion. */
    public String transactionType;
    /** EMV, MSR, CTLESSEMV, CTLESSMSR; CASH for a cash sale. */
    public String transactionMode;
    public String paymentMode;
    public String merchantId;
    public String userId;
    public String terminalSerialNumber;
    public String merchantRefNo;
    public String orderRefNo;
    public String txnSource;
    public String customerName;
    public String customerMobile;
    public String maskedPan;
    public boolean pinEntered;
    public boolean fallback;
    public double amount;
    public double otherAmount;
    public Date time = new Date();

    public String status;
    public String responseCode;
    public String responseMessage;
    public String authCode;

    /** What has been refunded of this transaction so far. */
    public double refunded;
    /** For a pre-auth: the reference of its completion, once captured. */
    public String completedBy;

    public byte[] signature;

    public String emiBankName;
    public int emiTenure;
    public double emiInterestRate;
    public double emiMonthlyAmount;

    public boolean isApproved() {
        return APPROVED.equals(status);
    }

    /** What is left to refund, in rupees. */
    public double leftToRefund() {
        return Math.round((amount - refunded) * 100) / 100.0;
    }
}
