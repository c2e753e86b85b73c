package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType

/**
 * A refund. As with a payment, it overrides either its amount or its parameters.
 */
interface RefundTransaction : Action<Transaction> {

    val amount: Amount get() = parameters.amount
    val dcc: Boolean? get() = null

    val parameters: RefundParameters get() = RefundParameters.Builder().amount(amount).dcc(dcc).build()

    override val options: TransactionRequestOptions get() = TransactionRequestOptions()

    /** The Renbeza app read the card. */
    fun onCardData(request: Request, type: TransactionType, cardData: CardData) {}
}
