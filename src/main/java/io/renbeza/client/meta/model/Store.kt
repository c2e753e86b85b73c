/*
 * Models the merchant's store that a terminal is linked to, and writes its fields by name to an
 * AbstractOutput as an Output; toString returns toJson of it.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.toJson

/**
 * The merchant's store the terminal is linked to, with its address and its acquirer stores.
 */
class Store(
        val id: Long,
        val name: String?,
        val acquirerStores: List<AcquirerStore>,
        val merchantId: String,
        val address: String,
        val postalCode: String,
        val city: String,
        val country: String,
        val phoneNumber: String?,
        val email: String?,
        val timeZone: String?,
        val demo: Boolean
) : Output {

    /** The reference of the first acquirer store that has one. */
    val acquirerStoreId: String? get() = acquirerStores.firstNotNullOfOrNull { it.reference }

    /**
     * Writes the store's own fields first and its acquirer stores last. alternate is ignored, so
     * both forms write the same fields.
     */
    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("id", id)
        output.field("name", name)
        output.field("merchantId", merchantId)
        output.field("address", address)
        output.field("postalCode", postalCode)
        output.field("city", city)
        output.field("country", country)
        output.field("phoneNumber", phoneNumber)
        output.field("email", email)
        output.field("timeZone", timeZone)
        output.field("demo", demo)
        // Each element is an AcquirerStore, which is itself an Output writing id, processor,
        // reference and shared.
        output.field("acquirerStores", acquirerStores)
    }

    override fun toString(): String = toJson()
}
