package io.renbeza.client.domain

object TerminalUtil {

    /** The known processor whose name leads the terminal id ("NETS-..."), if any. */
    @JvmStatic
    fun processor(terminalId: String?): PaymentProcessor? =
            terminalId?.let { id -> PaymentProcessors.values().firstOrNull { id.startsWith(it.name + "-") } }
}
