package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType

/**
 * A payment. What it asks for is its parameters; by default they are made of its members, and its
 * amount is that of its parameters, so a payment overrides either its amount or its parameters.
 */
interface PaymentTransaction : Action<Transaction> {

    val amount: Amount get() = parameters.amount
    val scheme: Scheme? get() = null
    val tipping: Tipping? get() = null
    val dcc: Boolean? get() = null
    val surcharge: Boolean? get() = null
    val posReferenceNumber: String? get() = null
    val storeCard: StoreCard? get() = null
    val processingUpdates: Boolean get() = false

    val parameters: PurchaseParameters
        get() = PurchaseParameters.Builder()
                .amount(amount)
                .scheme(scheme)
                .tipping(tipping)
                .dcc(dcc)
                .surcharge(surcharge)
                .posReferenceNumber(posReferenceNumber)
                .storeCard(storeCard)
                .processingUpdates(processingUpdates)
                .build()

    override val options: TransactionRequestOptions get() = TransactionRequestOptions()

    /** The Renbeza app read the card. */
    fun onCardData(request: Request, type: TransactionType, cardData: CardData) {}

    /** An update while the Renbeza app processes the payment, when processing updates are asked for. */
    fun onProcessing(request: Request, update: String) {}
}
