/*
 * Carries a refund request: a whole-number amount, a currency, the caller's own reference, and the
 * paymentSolutionReference of the earlier payment. Every field has a getter and a setter, so all
 * four can change after construction.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class RefundTransaction {
    private long requestedAmount;
    private String currency;
    private String reference;
    private String paymentSolutionReference;

    /**
     * The third argument is paymentSolutionReference and the fourth is reference, which is not the
     * order the fields are declared in. Both are Strings, so swapping them at a call site still
     * compiles.
     */
    public RefundTransaction(long requestedAmount, String currency, String paymentSolutionReference,String reference) {
        this.requestedAmount = requestedAmount;
        this.currency = currency;
        this.reference = reference;
        this.paymentSolutionReference=paymentSolutionReference;
    }


    public long getRequestedAmount() {
        return requestedAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getReference() {
        return reference;
    }

    // Setters
    public void setRequestedAmount(long requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getPaymentSolutionReference() {
        return paymentSolutionReference;
    }

    public void setPaymentSolutionReference(String paymentSolutionReference) {
        this.paymentSolutionReference = paymentSolutionReference;
    }
}
