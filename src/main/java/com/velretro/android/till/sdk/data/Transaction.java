/*
 * Holds a payment to authorize, made only through the nested Builder. A caller passes a list of
 * line items to the Builder, sets a currency and any optional fields, then calls build(). build()
 * checks that a currency is set and that the list is not empty, then the private constructor
 * copies every builder value. The line items and metadata are copied into read-only snapshots, so
 * later changes to the caller's list or to the builder do not reach a built transaction. The total
 * amount is not stored; it is summed from the line items each time it is asked for.
 */
package com.velretro.android.till.sdk.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * A transaction to authorize: its line items, currency, processing behaviour and references.
 */
public final class Transaction {

    private final List<LineItem> lineItems;
    private final Currency currency;
    private final TransactionProcessingBehavior transactionProcessingBehavior;
    private final String merchantReference;
    private final String invoiceReference;
    private final String customerId;
    private final String customerEmailAddress;
    private final String customText;
    private final String language;
    private final Boolean generatePanToken;
    private final Integer transactionSyncNumber;
    private final String transactionRefNumber;
    private final Boolean showTrxResultScreens;
    private final Map<String, String> metaData;

    private Transaction(Builder builder) {
        // The list is copied before it is wrapped. Items added to or removed from the caller's
        // list after build() leave this transaction unchanged, and callers of getLineItems cannot
        // change it.
        this.lineItems = Collections.unmodifiableList(new ArrayList<LineItem>(builder.lineItems));
        this.currency = builder.currency;
        this.transactionProcessingBehavior = builder.transactionProcessingBehavior;
        this.merchantReference = builder.merchantReference;
        this.invoiceReference = builder.invoiceReference;
        this.customerId = builder.customerId;
        this.customerEmailAddress = builder.customerEmailAddress;
        this.customText = builder.customText;
        this.language = builder.language;
        this.generatePanToken = builder.generatePanToken;
        this.transactionSyncNumber = builder.transactionSyncNumber;
        this.transactionRefNumber = builder.transactionRefNumber;
        this.showTrxResultScreens = builder.showTrxResultScreens;
        // Copying into a LinkedHashMap keeps the entries in the order putMetaData first added each
        // key, and the wrapper makes the map read-only.
        this.metaData = Collections.unmodifiableMap(new LinkedHashMap<String, String>(builder.metaData));
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    /**
     * Returns the sum of the line items' totals, taxes included.
     */
    public BigDecimal getTotalAmountIncludingTax() {
        // BigDecimal.add keeps the larger scale of its operands, so starting from ZERO does not
        // change the scale. For example, totals 10.5 and 2.25 give 12.75. build() refuses an empty
        // list, so at least one line is summed.
        BigDecimal total = BigDecimal.ZERO;
        for (LineItem item : lineItems) {
            total = total.add(item.getTotalAmountIncludingTax());
        }
        return total;
    }

    public Currency getCurrency() {
        return currency;
    }

    public TransactionProcessingBehavior getTransactionProcessingBehavior() {
        return transactionProcessingBehavior;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public String getInvoiceReference() {
        return invoiceReference;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerEmailAddress() {
        return customerEmailAddress;
    }

    public String getCustomText() {
        return customText;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns whether a PAN token is to be generated (false unless set).
     */
    public Boolean getGeneratePanToken() {
        return generatePanToken;
    }

    /**
     * Returns the till's sync number of the transaction, or null.
     */
    public Integer getTransactionSyncNumber() {
        return transactionSyncNumber;
    }

    public String getTransactionRefNumber() {
        return transactionRefNumber;
    }

    /**
     * Returns whether the pinpad shows its result screens (true unless set).
     */
    public Boolean getShowTrxResultScreens() {
        return showTrxResultScreens;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    /**
     * Builds a transaction from its line items; the currency must be set.
     */
    public static final class Builder {
        /**
         * Only a reference to the caller's list is kept until build(). Lines added to that list
         * before build() are still counted, including by the emptiness check.
         */
        private final List<LineItem> lineItems;
        /**
         * No default: it stays null until setCurrency is called, and build() refuses a null
         * currency.
         */
        private Currency currency;
        private TransactionProcessingBehavior transactionProcessingBehavior =
                TransactionProcessingBehavior.COMPLETE_IMMEDIATELY;
        private String merchantReference;
        private String invoiceReference;
        private String customerId;
        private String customerEmailAddress;
        private String customText;
        private String language;
        /**
         * Boxed, but it is never null: the setter refuses null and the default is false.
         */
        private Boolean generatePanToken = false;
        /**
         * It may stay null; the setter accepts null.
         */
        private Integer transactionSyncNumber;
        private String transactionRefNumber;
        /**
         * Boxed, but it is never null: the setter refuses null and the default is true.
         */
        private Boolean showTrxResultScreens = true;
        private final Map<String, String> metaData = new LinkedHashMap<String, String>();

        public Builder(List<LineItem> lineItems) {
            this.lineItems = requireNonNull(lineItems, "lineItems");
        }

        public Builder setCurrency(Currency currency) {
            this.currency = requireNonNull(currency, "currency");
            return this;
        }

        public Builder setTransactionProcessingBehavior(TransactionProcessingBehavior behavior) {
            this.transactionProcessingBehavior = requireNonNull(behavior, "transactionProcessingBehavior");
            return this;
        }

        public Builder setMerchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return this;
        }

        public Builder setInvoiceReference(String invoiceReference) {
            this.invoiceReference = invoiceReference;
            return this;
        }

        public Builder setCustomerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder setCustomerEmailAddress(String customerEmailAddress) {
            this.customerEmailAddress = customerEmailAddress;
            return this;
        }

        public Builder setCustomText(String customText) {
            this.customText = customText;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setGeneratePanToken(Boolean generatePanToken) {
            this.generatePanToken = requireNonNull(generatePanToken, "generatePanToken");
            return this;
        }

        public Builder setTransactionSyncNumber(Integer transactionSyncNumber) {
            this.transactionSyncNumber = transactionSyncNumber;
            return this;
        }

        public Builder setTransactionRefNumber(String transactionRefNumber) {
            this.transactionRefNumber = transactionRefNumber;
            return this;
        }

        public Builder setShowTrxResultScreens(Boolean showTrxResultScreens) {
            this.showTrxResultScreens = requireNonNull(showTrxResultScreens, "showTrxResultScreens");
            return this;
        }

        /**
         * Neither the key nor the value may be null. Putting a key again replaces its value but
         * keeps the key's first position in the order.
         */
        public Builder putMetaData(String key, String value) {
            metaData.put(requireNonNull(key, "key"), requireNonNull(value, "value"));
            return this;
        }

        /**
         * Builds the transaction; it needs a currency and at least one line item.
         */
        public Transaction build() {
            // The return value is ignored; the call is made only for its null check, which fails
            // when setCurrency was never called.
            requireNonNull(currency, "currency");
            // The check is made here rather than in the Builder constructor, so the caller's list
            // may still be filled after the Builder is made.
            if (lineItems.isEmpty()) {
                throw new IllegalArgumentException("lineItems must not be empty");
            }
            // build() may be called more than once. Each call takes a fresh snapshot of the
            // builder's values at that moment.
            return new Transaction(this);
        }
    }

}
