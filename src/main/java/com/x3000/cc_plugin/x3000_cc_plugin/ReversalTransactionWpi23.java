/*
 * Carries the two reversal values plus a receiptFormat list holding "FORMATTED". It has getters
 * only.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import java.util.Arrays;
import java.util.List;

class ReversalTransactionWpi23 {
    private String paymentSolutionReference;
    private String reference;
    /**
     * A fixed-size list that is built separately for each instance.
     */
    private List<String> receiptFormat = Arrays.asList("FORMATTED");

    ReversalTransactionWpi23(String paymentSolutionReference, String reference) {
        this.paymentSolutionReference = paymentSolutionReference;
        this.reference = reference;
    }

    // Getters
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
