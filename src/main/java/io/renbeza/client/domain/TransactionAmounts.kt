package io.renbeza.client.domain

/*
 * The parts of a transaction's final amount: final = subtotal + added, added = tip + surcharge.
 * A part the transaction does not have is zero.
 */

val Transaction.amountTip: Amount get() = tip?.amount ?: Amount(0, amount.currency)

val Transaction.amountWithoutTip: Amount get() = amount - amountTip

val Transaction.amountSurcharge: Amount get() = Amount(surcharge ?: 0, amount.currency)

val Transaction.amountWithoutSurcharge: Amount get() = amount - amountSurcharge

val Transaction.amountAdded: Amount get() = amountTip + amountSurcharge

val Transaction.amountSubtotal: Amount get() = amount - amountAdded
