/*
 * Carries a sale request's whole-number amount, currency and reference, each of which can be read
 * and replaced through getters and setters.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class SaleTransaction {
    private long requestedAmount;
    private String currency;
    private String reference;
    /**
     * The argument order is amount, currency, reference. The two Strings can be swapped at a call
     * site without a compile error.
     */
    public SaleTransaction(long requestedAmount, String currency, String reference) {
        this.requestedAmount = requestedAmount;
        this.currency = currency;
        this.reference = reference;
    }

    // Getters
    public long getRequestedAmount() {
        return requestedAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setRequestedAmount(long requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
