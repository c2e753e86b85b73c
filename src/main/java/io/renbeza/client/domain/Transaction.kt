package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.meta.json.AbstractOutput
import io.renbeza.client.meta.model.Store
import io.renbeza.client.toJson
import java.util.Date

/**
 * A transaction the Renbeza app processed. The amount is the final amount, tip and surcharge (in
 * the minor unit of the amount's currency) included; dcc is set when the card holder paid in the
 * card's currency.
 */
class Transaction(
        val id: String,
        val type: TransactionType,
        val amount: Amount,
        val tip: Tip? = null,
        val surcharge: Long? = null,
        val dcc: Dcc? = null,
        val scheme: Scheme? = null,
        val aid: ApplicationId? = null,
        val store: Store? = null,
        val loyaltyToken: LoyaltyToken? = null,
        val cardToken: CardToken? = null,
        val cardStored: Boolean = false,
        val posReferenceNumber: String? = null,
        val created: Date = Date()
) : Output {

    override fun writeTo(output: AbstractOutput<*>, alternate: Boolean) {
        output.field("id", id)
        output.field("type", type)
        output.field("amount", amount)
        output.field("tip", tip)
        output.field("surcharge", surcharge)
        output.field("dcc", dcc)
        output.field("scheme", scheme)
        output.field("aid", aid)
        output.field("store", store)
        output.field("loyaltyToken", loyaltyToken)
        output.field("cardToken", cardToken)
        output.field("cardStored", cardStored)
        output.field("posReferenceNumber", posReferenceNumber)
        output.field("created", created)
    }

    override fun toString(): String = toJson()
}
