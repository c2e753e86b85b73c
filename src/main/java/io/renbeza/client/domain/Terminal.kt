/*
 * Describes the Renbeza app's terminal and writes it as fields of an output. It iterates over its
 * acquirer terminals in list order. At construction it merges their application maps into
 * terminal-wide maps in that same order, and an empty list leaves both maps empty.
 */
package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.meta.model.Store
import io.renbeza.client.toJson
import java.util.Currency
import java.util.Date

/**
 * The Renbeza app's terminal: its configuration, store, currencies and policies, and the acquirer
 * terminals it pays through. Its card applications are those of its acquirer terminals.
 */
class Terminal(
        val configId: String?,
        val partnerId: String?,
        val created: Date?,
        val changed: Date?,
        val ready: Boolean,
        val store: Store?,
        val supportedCurrencies: Set<Currency>,
        val acquirerTerminals: List<AcquirerTerminal>,
        val cancellationPolicy: CancellationPolicy,
        val dccPolicy: DccPolicy,
        val surchargePolicy: SurchargePolicy,
        val loyaltyPolicy: LoyaltyPolicy,
        val refundPolicy: RefundPolicy,
        val configurability: ClientCompatibility,
        val supportability: ClientCompatibility,
        val derived: Boolean
) : Iterable<AcquirerTerminal>, Output {

    /**
     * putAll lets a later acquirer terminal replace an earlier one's entry for the same AID, while
     * the key keeps its first position: T1 {A, B} then T2 {B, C} gives A, B, C, with B taken from
     * T2.
     */
    val supportedApplicationIds: Map<String, ApplicationId> =
            acquirerTerminals.fold(LinkedHashMap()) { all, t -> all.apply { putAll(t.supportedApplicationIds) } }

    /**
     * putIfAbsent keeps the first acquirer terminal's entry instead, so an AID configured on both
     * T1 and T2 maps to the wrapper pointing at T1.
     */
    val configuredApplicationIds: Map<String, AcquirerApplicationId> =
            acquirerTerminals.fold(LinkedHashMap()) { all, t -> all.apply { t.configuredApplicationIds.forEach { putIfAbsent(it.key, it.value) } } }

    override fun iterator(): Iterator<AcquirerTerminal> = acquirerTerminals.iterator()

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("configId", configId)
        output.field("partnerId", partnerId)
        output.field("created", created)
        output.field("changed", changed)
        output.field("ready", ready)
        output.field("store", store)
        // Currencies are written as ISO 4217 codes, in the set's iteration order.
        output.field("supportedCurrencies", supportedCurrencies.map { it.currencyCode })
        output.field("acquirerTerminals", acquirerTerminals)
        // The alternate flag is passed on only to the policies, not to acquirerTerminals.
        output.field("cancellationPolicy", cancellationPolicy, alternate = alternate)
        output.field("dccPolicy", dccPolicy, alternate = alternate)
        output.field("surchargePolicy", surchargePolicy, alternate = alternate)
        output.field("loyaltyPolicy", loyaltyPolicy, alternate = alternate)
        output.field("refundPolicy", refundPolicy, alternate = alternate)
        output.field("configurability", configurability)
        output.field("supportability", supportability)
        output.field("derived", derived)
    }

    override fun toString(): String = toJson()
}
