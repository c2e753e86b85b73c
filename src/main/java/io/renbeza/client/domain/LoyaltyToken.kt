package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.toJson

/**
 * The loyalty token of a card read for a loyalty payment, with the card's scheme, masked number
 * and applications.
 */
class LoyaltyToken(
        val token: String,
        val scheme: Scheme?,
        val partialPan: String?,
        val aid: ApplicationId?,
        val acquirerAid: AcquirerApplicationId?
) : Output {

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("token", token)
        output.field("scheme", scheme)
        output.field("partialPan", partialPan)
        output.field("aid", aid)
        output.field("acquirerAid", acquirerAid)
    }

    override fun toString(): String = toJson()
}
