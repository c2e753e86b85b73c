package io.renbeza.client.meta.model

import io.renbeza.client.domain.PaymentProcessor

/**
 * Whether an acquirer entry supports name pairs (null: not said); inferred when not sent but
 * derived from the processor.
 */
class NamePairSettings(val processor: PaymentProcessor, val supported: Boolean?, val inferred: Boolean)
