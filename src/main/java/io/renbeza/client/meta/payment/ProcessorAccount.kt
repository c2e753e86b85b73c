package io.renbeza.client.meta.payment

import io.renbeza.client.domain.PaymentProcessor

/**
 * The account a payment processor keeps for a terminal: its name (the reference the Renbeza app
 * gives it), the acquirer's terminal and store ids and the account id at the processor; "N/A"
 * where not available.
 */
class ProcessorAccount(
        val processor: PaymentProcessor,
        val name: String?,
        val acquirerTerminalId: String?,
        val acquirerStoreId: String?,
        val id: String?
) {
    override fun toString(): String = "$processor:$name:$acquirerTerminalId"
}
