/*
 * Kinds of transaction (payment, loyalty payment and refund), read by constant name.
 */
package io.renbeza.client.domain

enum class TransactionType {
    PAYMENT,
    LOYALTY_PAYMENT,
    REFUND
}
