package io.renbeza.client.meta.mapper

import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors

/**
 * Finds a domain value by the name the Renbeza app gives it; a name is required.
 */
object DomainLookup {

    @JvmStatic
    fun <T> lookup(type: Class<T>, name: String?): T {
        requireNotNull(name) { "No ${type.simpleName} name" }
        return when (type) {
            PaymentProcessor::class.java -> type.cast(PaymentProcessors.of(name))
            else -> throw IllegalArgumentException("No lookup of ${type.name}")
        }
    }
}
