package io.renbeza.client.domain

import io.renbeza.client.meta.common.Named

/**
 * A payment processor (acquirer), known by its name.
 */
class PaymentProcessor(override val name: String) : Named {

    override fun equals(other: Any?): Boolean = other is PaymentProcessor && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name
}
