package io.renbeza.client.meta.model

import io.renbeza.client.domain.PaymentProcessor

/**
 * Whether an acquirer entry supports the processor's settings (null: not said); inferred when not
 * sent but derived from the processor.
 */
class ProcessorSettings(val supported: Boolean?, val processor: PaymentProcessor, val inferred: Boolean)
