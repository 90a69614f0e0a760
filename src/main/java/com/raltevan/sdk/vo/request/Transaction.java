/*
 * Full payment request bean: every field has a getter and setter except source, which is
 * write-only. The nested beans customer, cardData and source serialize as JSON objects, and
 * FallbackTransaction extends this class to add one flag. amount and otherAmount are primitive
 * doubles, so an unset one is sent as 0.0 and cannot be told from an explicit zero.
 */
package com.raltevan.sdk.vo.request;

/** A payment request to the host. */
public class Transaction {

    /**
     * transactionType, paymentMode and transactionMode are free text; nothing in this class limits
     * them to a fixed set.
     */
    private String transactionType;
    private String paymentMode;
    /**
     * merchantId and userId are Long objects, so unlike the amounts they are sent as null when
     * unset.
     */
    private Long merchantId;
    private Long userId;
    private double amount;
    private double otherAmount;
    private String merchantRefNo;
    private String orderRefNo;
    private Customer customer;
    /**
     * cardData carries the reader's output; a null CardData is written as null rather than as an
     * empty object.
     */
    private CardData cardData;
    private String terminalSerialNumber;
    private String transactionMode;
    private String transactionRefNo;
    private String terminalTransactionStatus;
    /**
     * source has no getter, so within this class it is set in code and read only by the JSON
     * mapping.
     */
    private Source source;

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(double otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getMerchantRefNo() {
        return merchantRefNo;
    }

    public void setMerchantRefNo(String merchantRefNo) {
        this.merchantRefNo = merchantRefNo;
    }

    public String getOrderRefNo() {
        return orderRefNo;
    }

    public void setOrderRefNo(String orderRefNo) {
        this.orderRefNo = orderRefNo;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public CardData getCardData() {
        return cardData;
    }

    public void setCardData(CardData cardData) {
        this.cardData = cardData;
    }

    public String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    public String getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(String transactionMode) {
        this.transactionMode = transactionMode;
    }

    public String getTransactionRefNo() {
        return transactionRefNo;
    }

    public void setTransactionRefNo(String transactionRefNo) {
        this.transactionRefNo = transactionRefNo;
    }

    public String getTerminalTransactionStatus() {
        return terminalTransactionStatus;
    }

    public void setTerminalTransactionStatus(String terminalTransactionStatus) {
        this.terminalTransactionStatus = terminalTransactionStatus;
    }

    public void setSource(Source source) {
        this.source = source;
    }
}
