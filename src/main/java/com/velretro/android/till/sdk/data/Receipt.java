package com.velretro.android.till.sdk.data;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * A receipt produced by an operation.
 */
public final class Receipt {

    /**
     * Whose copy the receipt is.
     */
    public enum ReceiptType {
        MERCHANT,
        CARDHOLDER
    }

    /**
     * How the content is written.
     */
    public enum ReceiptFormat {
        /**
         * Plain text, one receipt line per text line.
         */
        TEXT
    }

    private final String content;
    private final ReceiptType receiptType;
    private final ReceiptFormat receiptFormat;

    /**
     * Constructor.
     */
    public Receipt(String content, ReceiptType receiptType, ReceiptFormat receiptFormat) {
        this.content = requireNonNull(content, "content");
        this.receiptType = requireNonNull(receiptType, "receiptType");
        this.receiptFormat = requireNonNull(receiptFormat, "receiptFormat");
    }

    /**
     * Returns the content of the receipt.
     */
    public String getContent() {
        return content;
    }

    /**
     * Returns whose copy the receipt is.
     */
    public ReceiptType getReceiptType() {
        return receiptType;
    }

    /**
     * Returns how the content is written.
     */
    public ReceiptFormat getReceiptFormat() {
        return receiptFormat;
    }

}
