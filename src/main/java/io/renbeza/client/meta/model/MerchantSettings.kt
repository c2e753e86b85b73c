package io.renbeza.client.meta.model

import io.renbeza.client.domain.PaymentProcessor

/**
 * Whether an acquirer entry supports merchant settings (null: not said); inferred when not sent but
 * derived from the processor.
 */
class MerchantSettings(val processor: PaymentProcessor, val supported: Boolean?, val inferred: Boolean)
