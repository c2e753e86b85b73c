/*
 * Logs the outcome of a payment that carries an optional tipping setting, putting label into each
 * message. amount and tipping fulfil the PaymentTransaction contract. onSuccess writes a summary
 * line and then one line per amount figure. onFailure writes one message alongside an exception
 * built from the failure. Only the constructor values are held, so the callbacks share no changing
 * state.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountAdded
import io.renbeza.client.domain.amountSubtotal
import io.renbeza.client.domain.amountTip
import io.renbeza.client.domain.amountWithoutTip
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.Tipping

internal class PaymentTransactionWithTipping(
        override val amount: Amount,
        override val tipping: Tipping?,
        val logger: Logger,
        val label: String
) : PaymentTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        // The summary shows the request's compatibility option, then the tip and non-tip amounts
        // with the full result; the detail lines below repeat these figures in a fixed order.
        logger(
                "Processed payment %s tipping and %s compatibility: %s -> (%s, %s) = %s",
                label,
                request.options.compatibility,
                request,
                result.amountTip,
                result.amountWithoutTip,
                result
        )
        // Tip and employee lines appear only when result.tip is non-null; the pair is unpacked
        // through the imported component1 and component2 extensions.
        result.tip?.also { (tipAmount, employee) ->
            logger(
                    "- Tip:                %s",
                    tipAmount
            )
            logger(
                    "- Employee:           %s",
                    employee
            )
        }
        logger(
                "- Amount tip:         %s",
                result.amountTip
        )
        logger(
                "- Amount without tip: %s",
                result.amountWithoutTip
        )
        logger(
                "- Amount added:       %s",
                result.amountAdded
        )
        logger(
                "- Amount subtotal:    %s",
                result.amountSubtotal
        )
        logger(
                "- Amount final:       %s",
                result.amount
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Falls back to the text "default" when the request, its options or the compatibility
        // value is null.
        val compatibility = request?.options?.compatibility ?: "default"
        // Failure code and message are interpolated directly only when a request exists; both
        // branches leave two %s slots, filled by label and failure.
        val message = if (request == null) {
            "Could not get request id for payment %s tipping: %s"
        } else {
            "Could not process payment %s tipping with and $compatibility compatibility, failure: ${failure.code} -> ${failure.message}; $request -> %s"
        }
        logger(
                failure.asFailureException(request),
                message,
                label,
                failure
        )
    }

}
