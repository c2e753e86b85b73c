/*
 * Holds what a payment asks for, copied by the constructor from a Builder's fields. build() fails
 * when no amount was set; every other setting may stay unset, and dcc then defaults to a Feature
 * with null enabled, which leaves DCC to the Renbeza app. PaymentTransaction's default parameters
 * fill one builder from the transaction's members and build it.
 */
package io.renbeza.client.transaction

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme

/**
 * What a payment asks for.
 */
class PurchaseParameters private constructor(builder: Builder) {

    /**
     * requireNotNull throws IllegalArgumentException with the message "amount" when Builder.amount
     * was never called.
     */
    val amount: Amount = requireNotNull(builder.amount) { "amount" }
    val scheme: Scheme? = builder.scheme
    val tipping: Tipping? = builder.tipping
    val dcc: Feature = builder.dcc
    val surcharge: Boolean? = builder.surcharge
    val posReferenceNumber: String? = builder.posReferenceNumber
    val storeCard: StoreCard? = builder.storeCard
    val processingUpdates: Boolean = builder.processingUpdates

    override fun toString(): String =
            "PurchaseParameters($amount, scheme=$scheme, tipping=$tipping, dcc=$dcc, surcharge=$surcharge, " +
                    "posReferenceNumber=$posReferenceNumber, storeCard=$storeCard, processingUpdates=$processingUpdates)"

    class Builder {
        internal var amount: Amount? = null
        internal var scheme: Scheme? = null
        internal var tipping: Tipping? = null
        /**
         * Feature(null) leaves DCC to the Renbeza app, with the request's own compatibility and
         * supportability.
         */
        internal var dcc = Feature(null)
        internal var surcharge: Boolean? = null
        internal var posReferenceNumber: String? = null
        internal var storeCard: StoreCard? = null
        internal var processingUpdates = false

        fun amount(amount: Amount) = apply { this.amount = amount }
        fun scheme(scheme: Scheme?) = apply { this.scheme = scheme }
        fun tipping(tipping: Tipping?) = apply { this.tipping = tipping }
        /**
         * JvmOverloads gives Java callers dcc(enabled), dcc(enabled, compatibility) and the full
         * form; for example dcc(true) yields Feature(true, null, null).
         */
        @JvmOverloads
        fun dcc(enabled: Boolean?, compatibility: ClientCompatibility? = null, supportability: ClientCompatibility? = null) =
                apply { this.dcc = Feature(enabled, compatibility, supportability) }
        fun surcharge(surcharge: Boolean?) = apply { this.surcharge = surcharge }
        fun posReferenceNumber(posReferenceNumber: String?) = apply { this.posReferenceNumber = posReferenceNumber }
        fun storeCard(storeCard: StoreCard?) = apply { this.storeCard = storeCard }
        fun processingUpdates(processingUpdates: Boolean) = apply { this.processingUpdates = processingUpdates }
        fun build() = PurchaseParameters(this)
    }
}
