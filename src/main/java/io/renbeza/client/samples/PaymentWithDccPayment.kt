/*
 * Logs the outcome of a card payment that requests dcc, using only the failure and success
 * callbacks. amount and dcc are exposed to PaymentTransaction as given, and name both labels log
 * lines and selects how the dcc result is described. onFailure recognises fewer failure codes than
 * the other dcc payments here, and onSuccess compares the final and dcc currencies.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

internal class PaymentWithDccPayment(
    override val amount: Amount,
    override val dcc: Boolean?,
    private val name: String,
    private val logger: Logger
) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = if (request == null) {
            "Could not get request id for payment $name dcc: %s"
        } else {
            // Only codes 200, 1398 and 1700 have their own reason here; for example, 1720 falls
            // through to "other failure".
            val reason = when (failure.code) {
                200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                1398 -> "feature(s) not supported"
                1700 -> "dcc not supported"
                else -> "other failure"
            }
            "Could not process payment $name dcc: $request -> $reason: %s"
        }

        // Log swallowed exception, with the failure message when present.
        logger(failure.asFailureException(request), failure.failureMessage?.let { "$message - failure message: $it" } ?: message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // The transaction currency either changes or stays the same depending on dcc.
        val resultCurrency = result.amount.currency
        val dccCurrency = result.dcc?.amount?.currency
        // False whenever the transaction has no dcc amount, so the log then shows "same" and a
        // null dcc currency.
        val currencyChange = dccCurrency != null && resultCurrency != dccCurrency
        logger(
            "Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s",
            name,
            if (currencyChange) "changed" else "same",
            dccCurrency,
            resultCurrency,
            when (name) {
                "with" -> result.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            },
            result
        )
    }
}
