/*
 * Carries a reversal request: the paymentSolutionReference of the transaction to reverse, and the
 * caller's own reference. There is no amount.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class ReversalTransaction {
    /**
     * Both fields are public as well as having accessors, so they can be changed with or without
     * the setters.
     */
    public String paymentSolutionReference;
    public String reference;

    public ReversalTransaction(String paymentSolutionReference, String reference) {
        this.paymentSolutionReference = paymentSolutionReference;
        this.reference = reference;
    }

    public String getPaymentSolutionReference() {
        return paymentSolutionReference;
    }

    public String getReference() {
        return reference;
    }

    public void setPaymentSolutionReference(String paymentSolutionReference) {
        this.paymentSolutionReference = paymentSolutionReference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
