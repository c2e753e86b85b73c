/*
 * Carries the same sale values as SaleTransaction plus a receiptFormat list. It has getters only,
 * so the values are fixed after construction.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import java.util.Arrays;
import java.util.List;

class SaleTransactionWpi23 {
    private long requestedAmount;
    private String currency;
    private String reference;
    /**
     * A one-element, fixed-size list created for each instance.
     */
    private List<String> receiptFormat = Arrays.asList("FORMATTED");

    SaleTransactionWpi23(long requestedAmount, String currency, String reference) {
        this.requestedAmount = requestedAmount;
        this.currency = currency;
        this.reference = reference;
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

    public List<String> getReceiptFormat() {
        return receiptFormat;
    }
}
