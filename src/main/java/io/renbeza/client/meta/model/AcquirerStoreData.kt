package io.renbeza.client.meta.model

import io.renbeza.client.meta.bundle.Protocol
import java.util.Currency

/**
 * The terminal's store data: its reference ("N/A" where not available), whether it is active, its
 * version, the store, the currencies the terminal takes, its acquirer entries, when it was created,
 * updated and expires (epoch millis) and its state.
 */
class AcquirerStoreData(
        val protocol: Protocol,
        val reference: String,
        val active: Boolean,
        val version: String?,
        val store: Store,
        val supportedCurrencies: Collection<Currency>,
        val acquirers: List<AcquirerEntry>,
        val created: Long?,
        val updated: Long?,
        val expires: Long?,
        val state: StoreState
) {
    override fun toString(): String = "$reference:$state:${store.id}:$acquirers"
}
