/*
 * Holds what a refund asks for, copied from its Builder; build() throws IllegalArgumentException
 * when no amount was set, and dcc stays Feature(null), left to the Renbeza app, unless dcc is
 * called.
 */
package io.renbeza.client.transaction

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.Amount

/**
 * What a refund asks for.
 */
class RefundParameters private constructor(builder: Builder) {

    val amount: Amount = requireNotNull(builder.amount) { "amount" }
    val dcc: Feature = builder.dcc

    override fun toString(): String = "RefundParameters($amount, dcc=$dcc)"

    class Builder {
        internal var amount: Amount? = null
        internal var dcc = Feature(null)

        fun amount(amount: Amount) = apply { this.amount = amount }
        /**
         * Java callers get one-, two- and three-argument overloads.
         */
        @JvmOverloads
        fun dcc(enabled: Boolean?, compatibility: ClientCompatibility? = null, supportability: ClientCompatibility? = null) =
                apply { this.dcc = Feature(enabled, compatibility, supportability) }
        fun build() = RefundParameters(this)
    }
}
