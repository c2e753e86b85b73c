/*
 * Carries the same four refund values as RefundTransaction, plus a receiptFormat list. It has
 * getters only, so the values are fixed once constructed.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import java.util.Arrays;
import java.util.List;

class RefundTransactionWpi23 {
    private long requestedAmount;
    private String currency;
    private String paymentSolutionReference;
    private String reference;
    /**
     * Each instance gets its own one-element list. Arrays.asList returns a fixed-size list, so add
     * or remove on it throws UnsupportedOperationException.
     */
    private List<String> receiptFormat = Arrays.asList("FORMATTED");
    /**
     * The argument order is amount, currency, paymentSolutionReference, then reference.
     */
    RefundTransactionWpi23(long requestedAmount, String currency, String paymentSolutionReference, String reference) {
        this.requestedAmount = requestedAmount;
        this.currency = currency;
        this.paymentSolutionReference = paymentSolutionReference;
        this.reference = reference;
    }

    // Getters
    public long getRequestedAmount() {
        return requestedAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPaymentSolutionReference() {
        return paymentSolutionReference;
    }

    public String getReference() {
        return reference;
    }

    public List<String> getReceiptFormat() {
        return receiptFormat;
    }

}
