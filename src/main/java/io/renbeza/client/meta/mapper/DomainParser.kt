package io.renbeza.client.meta.mapper

import io.renbeza.client.domain.PaymentProcessors

/**
 * Reads a domain value from the name the Renbeza app gives it; without a name, the unknown value.
 */
object DomainParser {

    @JvmStatic
    fun <T> parse(name: String?, type: Class<T>): T =
            DomainLookup.lookup(type, name ?: PaymentProcessors.UNKNOWN.name)
}
