package io.renbeza.client.domain

/**
 * The payment processors the SDK knows by name.
 */
object PaymentProcessors {

    @JvmField
    val UNKNOWN = PaymentProcessor("UNKNOWN")

    @JvmField
    val NETS = PaymentProcessor("NETS")

    @JvmStatic
    fun values(): List<PaymentProcessor> = listOf(UNKNOWN, NETS)

    /** The known processor of that name, or a new one. */
    @JvmStatic
    fun of(name: String): PaymentProcessor = values().firstOrNull { it.name == name } ?: PaymentProcessor(name)
}
