package io.renbeza.client.meta.model

import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.bundle.Protocol

/**
 * One acquirer terminal of the terminal's store data as the Renbeza app sends it: its processor,
 * its id, the acquirer's terminal and store ids ("N/A" where not available), the processor options
 * the client may choose from, its settings and whether it is enabled.
 */
class AcquirerEntry(
        val protocol: Protocol,
        val processor: PaymentProcessor,
        val terminalId: String?,
        val acquirerTerminalId: String?,
        val acquirerStoreId: String?,
        val options: List<ProcessorOptionsEntry>,
        val transaction: TransactionSettings?,
        val names: NamePairSettings?,
        val settings: ProcessorSettings?,
        val merchant: MerchantSettings?,
        val limits: LimitSettings?,
        val enabled: Boolean
) {
    override fun toString(): String = "$processor:$terminalId:$acquirerTerminalId"
}
