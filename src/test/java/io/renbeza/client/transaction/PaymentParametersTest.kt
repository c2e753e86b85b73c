/*
 * Checks that a payment's amount and dcc members and its parameters are filled in from each other
 * in both directions. One object sets only amount and dcc and reads them back through parameters;
 * the other sets only parameters and reads the amount back.
 */
package io.renbeza.client.transaction

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import org.junit.Assert.assertEquals
import org.junit.Test

class PaymentParametersTest {

    /**
     * Empty callbacks let each test object override only the members under test.
     */
    private abstract class Payment : PaymentTransaction {
        override fun onSuccess(request: Request, result: Transaction) {}
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {}
    }

    @Test
    fun paymentParametersComeFromItsMembersOrItsAmountFromItsParameters() {
        val byMembers = object : Payment() {
            override val amount = Amount.of(1000, "EUR")
            override val dcc = true
        }
        val byParameters = object : Payment() {
            override val parameters = PurchaseParameters.Builder().amount(Amount.of(700, "EUR"))
                    .dcc(true, ClientCompatibility.FULL, null).build()
        }

        assertEquals(Amount.of(1000, "EUR"), byMembers.parameters.amount)
        // A dcc of true is expected back wrapped as Feature(true).
        assertEquals(Feature(true), byMembers.parameters.dcc)
        assertEquals(Amount.of(700, "EUR"), byParameters.amount)
    }
}
