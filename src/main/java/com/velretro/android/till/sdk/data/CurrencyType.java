package com.velretro.android.till.sdk.data;

/**
 * Enumeration which lists the posible currency types.
 *
 */
public enum CurrencyType {
    /**
     * The local currency of the POS system.
     */
    LOCAL,
    /**
     * A foreign currency.
     */
    FOREIGN,
    /**
     * Dynamic Currency Conversion.
     */
    DCC
}
