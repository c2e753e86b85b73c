package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.toJson

/**
 * A card application as an acquirer terminal is configured for it.
 */
class AcquirerApplicationId(val aid: ApplicationId, val acquirerTerminal: AcquirerTerminal) : Output {

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("aid", aid)
        output.field("processor", acquirerTerminal.processor)
        output.field("terminalId", acquirerTerminal.terminalId)
    }

    override fun toString(): String = toJson()
}

/** The processor of the acquirer terminal the application is configured on. */
val AcquirerApplicationId.processor: PaymentProcessor get() = acquirerTerminal.processor
