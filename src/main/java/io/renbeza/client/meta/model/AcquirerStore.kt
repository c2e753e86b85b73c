package io.renbeza.client.meta.model

import io.renbeza.client.Output
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.toJson

/**
 * A store as a payment processor knows it: the store id, the processor, the processor's reference
 * for the store and whether the store shares it with others.
 */
class AcquirerStore(val id: Long, val processor: PaymentProcessor?, val reference: String?, val shared: Boolean) : Output {

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("id", id)
        output.field("processor", processor)
        output.field("reference", reference)
        output.field("shared", shared)
    }

    override fun toString(): String = toJson()
}
