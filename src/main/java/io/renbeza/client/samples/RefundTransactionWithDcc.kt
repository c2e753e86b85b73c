/*
 * Logs the outcome of a refund that may ask for dcc, with mode choosing how the dcc detail is
 * worded. amount and dcc fulfil RefundTransaction. onSuccess compares the currency of the final
 * amount with that of the dcc amount. onFailure turns the failure code into a short description
 * and appends the failure's own message when one exists.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction

internal class RefundTransactionWithDcc(
        override val amount: Amount,
        override val dcc: Boolean?,
        val mode: String,
        val logger: Logger
) : RefundTransaction {

    /**
     * dccCurrency is null when no dcc was applied. With mode "with", a missing dcc is logged as
     * not chosen by the card holder.
     */
    override fun onSuccess(request: Request, result: Transaction) {
        val currency = result.amount.currency
        val dccCurrency = result.dcc?.amount?.currency
        // The currency is reported as "changed" only when a dcc amount exists in another currency;
        // with no dcc, dccCurrency is null and "same" is logged.
        logger(
                "Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s",
                mode,
                if (dccCurrency != null && currency != dccCurrency) "changed" else "same",
                dccCurrency,
                currency,
                when (mode) {
                    "with" -> result.dcc ?: "dcc not chosen by card holder"
                    "without" -> "dcc not enabled"
                    else -> "dcc ignored"
                },
                result
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

        val message = (if (request == null) {
            "Could not get request id for refund ${mode} dcc: %s"
        } else {
            // Code 200 is tested first and reports the SDK version from the request capabilities;
            // 1700 and 1398 get fixed texts and anything else gets "other failure", so code 1700
            // yields "... -> dcc not supported: <failure>".
            val failureMessage =
                    if (failure.code == 200) "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                    else when (failure.code) {
                        1700 -> "dcc not supported"
                        1398 -> "feature(s) not supported"
                        else -> "other failure"
                    }
            "Could not process refund ${mode} dcc: $request -> $failureMessage: %s"
        }) + (failure.failureMessage?.let { " - failure message: $it" } ?: "")

        logger(
                failure.asFailureException(request),
                message,
                failure
        )

    }

}
