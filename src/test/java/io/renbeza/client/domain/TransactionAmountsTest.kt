/*
 * Checks how a transaction splits its final amount into tip, surcharge and subtotal. It also
 * checks that an absent tip or surcharge counts as zero in the amount's own currency, and that
 * adding amounts of two currencies throws IllegalArgumentException.
 */
package io.renbeza.client.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class TransactionAmountsTest {

    private fun eur(minor: Long) = Amount.of(minor, "EUR")

    @Test
    fun finalAmountSplitsIntoSubtotalTipAndSurcharge() {
        // From a final 1250 with tip 200 and surcharge 50, the checks below expect 1050 without
        // the tip, 1200 without the surcharge, 250 added and a 1000 subtotal.
        val transaction = Transaction("t-1", TransactionType.PAYMENT, eur(1250), tip = Tip(eur(200), "anna"), surcharge = 50)

        assertEquals(eur(200), transaction.amountTip)
        assertEquals(eur(1050), transaction.amountWithoutTip)
        assertEquals(eur(50), transaction.amountSurcharge)
        assertEquals(eur(1200), transaction.amountWithoutSurcharge)
        assertEquals(eur(250), transaction.amountAdded)
        assertEquals(eur(1000), transaction.amountSubtotal)
    }

    @Test
    fun missingTipAndSurchargeAreZeroInTheAmountsCurrency() {
        val transaction = Transaction("t-2", TransactionType.REFUND, Amount.of(999, "CHF"))

        assertEquals(Amount.of(0, "CHF"), transaction.amountAdded)
        assertEquals(transaction.amount, transaction.amountSubtotal)
    }

    @Test(expected = IllegalArgumentException::class)
    fun amountsOfDifferentCurrenciesDoNotAdd() {
        eur(100) + Amount.of(100, "USD")
    }
}
