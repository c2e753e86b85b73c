/*
 * Describes one acquirer terminal of a payment processor and writes it as fields of an output. At
 * construction the supported and configured application collections become maps keyed by AID. Each
 * configured application is wrapped with this terminal, so it carries this terminal's processor
 * and terminal id. writeTo writes only the AID keys of both maps, not the full entries, and passes
 * the alternate flag on to the five policies only.
 */
package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.toJson

/**
 * One terminal of a payment processor that the Renbeza terminal uses, with the card applications
 * it supports (by AID) and those it is configured for, and its policies.
 */
class AcquirerTerminal(
        val processor: PaymentProcessor,
        val terminalId: String,
        val acquirerTerminalId: String?,
        val acquirerStoreId: String?,
        supported: Collection<ApplicationId>,
        configured: Collection<ApplicationId>,
        val cancellationPolicy: CancellationPolicy,
        val dccPolicy: DccPolicy,
        val surchargePolicy: SurchargePolicy,
        val loyaltyPolicy: LoyaltyPolicy,
        val refundPolicy: RefundPolicy,
        val configurability: ClientCompatibility,
        val supportability: ClientCompatibility
) : Output {

    /**
     * Keyed by AID; when AIDs repeat, the last entry wins.
     */
    val supportedApplicationIds: Map<String, ApplicationId> = supported.associateBy { it.aid }

    /**
     * Declared after the constructor properties, so processor and terminalId are already set when
     * each wrapper is made; a repeated AID keeps the last wrapper.
     */
    val configuredApplicationIds: Map<String, AcquirerApplicationId> =
            configured.associate { it.aid to AcquirerApplicationId(it, this) }

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("processor", processor)
        output.field("terminalId", terminalId)
        output.field("acquirerTerminalId", acquirerTerminalId)
        output.field("acquirerStoreId", acquirerStoreId)
        output.field("supportedApplicationIds", supportedApplicationIds.keys)
        output.field("configuredApplicationIds", configuredApplicationIds.keys)
        output.field("cancellationPolicy", cancellationPolicy, alternate = alternate)
        output.field("dccPolicy", dccPolicy, alternate = alternate)
        output.field("surchargePolicy", surchargePolicy, alternate = alternate)
        output.field("loyaltyPolicy", loyaltyPolicy, alternate = alternate)
        output.field("refundPolicy", refundPolicy, alternate = alternate)
        output.field("configurability", configurability)
        output.field("supportability", supportability)
    }

    override fun toString(): String = toJson()
}
