package com.velretro.android.till.sdk.data;

/**
 * Enumeration which lists the kinds of line items.
 */
public enum LineItemType {
    /**
     * A product sold.
     */
    PRODUCT,
    /**
     * Shipping costs.
     */
    SHIPPING,
    /**
     * A fee.
     */
    FEE
}
