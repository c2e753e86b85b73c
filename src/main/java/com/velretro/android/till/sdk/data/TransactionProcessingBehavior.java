package com.velretro.android.till.sdk.data;

/**
 * Enumeration which lists the posible transaction processing behaviours.
 *
 */
public enum TransactionProcessingBehavior {
    /**
     * The transaction is completed immediately.
     */
    COMPLETE_IMMEDIATELY,
    /**
     * The amount for the transaction is reserved. The reservation must later be completed or voided.
     */
    RESERVE,
    /**
     * The transaction is completed later.
     */
    COMPLETE_DEFERRED,
    /**
     * Adjust the reservation amount for the transaction.
     */
    ADJUST_RESERVATION
}
