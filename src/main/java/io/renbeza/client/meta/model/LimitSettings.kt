package io.renbeza.client.meta.model

import io.renbeza.client.domain.PaymentProcessor

/**
 * Whether an acquirer entry has a transaction limit (null: not said), the limit in the minor unit
 * and its option flags; inferred when not sent but derived from the processor.
 */
class LimitSettings(
        val processor: PaymentProcessor,
        val supported: Boolean?,
        val limit: Long?,
        val options: Int?,
        val inferred: Boolean
)
