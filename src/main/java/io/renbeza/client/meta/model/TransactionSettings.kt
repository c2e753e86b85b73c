package io.renbeza.client.meta.model

import io.renbeza.client.domain.PaymentProcessor

/**
 * Whether an acquirer entry supports the processor's transaction settings (null: not said) and
 * their option flags; inferred when not sent but derived from the processor.
 */
class TransactionSettings(
        val processor: PaymentProcessor,
        val supported: Boolean?,
        val options: Int? = null,
        val inferred: Boolean
)
