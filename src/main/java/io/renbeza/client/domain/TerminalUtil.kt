package io.renbeza.client.domain

import io.renbeza.client.meta.model.AcquirerStoreData

object TerminalUtil {

    /** The known processor whose name leads the terminal id ("NETS-..."), if any. */
    @JvmStatic
    fun processor(terminalId: String?): PaymentProcessor? =
            terminalId?.let { id -> PaymentProcessors.values().firstOrNull { id.startsWith(it.name + "-") } }

    /** The processors of the store data's acquirer entries, each once. */
    @JvmStatic
    fun processors(storeData: AcquirerStoreData): Collection<PaymentProcessor> =
            storeData.acquirers.map { it.processor }.distinct()
}
