/*
 * Logs a card payment that requests a surcharge, reporting failures with their code and a
 * successful transaction split into amounts with and without the surcharge. amount and surcharge
 * are exposed to PaymentTransaction as given, and name only labels log lines.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.getAmountSurcharge
import io.renbeza.client.domain.getAmountWithoutSurcharge
import io.renbeza.client.transaction.PaymentTransaction

internal class PaymentWithSurchargePayment(
    override val amount: Amount,
    override val surcharge: Boolean?,
    private val logger: Logger,
    private val name: String
) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

        // Extract details.
        val compatibility = request?.options?.compatibility ?: "default"

        val message = if (request == null) {
            "Could not get request id for payment $name surcharge: %s"
        } else {
            // Code 1610 is logged as "surcharge not confirmed", and every other code uses the
            // failure's own message.
            val reason = if (failure.code == 1610) "surcharge not confirmed" else failure.message
            "Could not process payment $name surcharge and $compatibility compatibility, failure: ${failure.code} -> $reason; $request -> %s"
        }

        // Log swallowed exception.
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Log the amounts with and without surcharge.
        val compatibility = request.options.compatibility
        // Both helper results are computed once and reused in the summary line and the detail
        // lines below.
        val amountWithoutSurcharge = getAmountWithoutSurcharge(result)
        val surcharge = getAmountSurcharge(result)
        logger("Processed payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s", name, compatibility, request, surcharge, amountWithoutSurcharge, result)
        logger("- Amount without surcharge:    %s", amountWithoutSurcharge)
        logger("- Surcharge amount:            %s", surcharge)
        // Logs the transaction's raw surcharge field beside the computed surcharge amount above.
        logger("- Surcharge in the minor unit: %s", result.surcharge)
        logger("- Final amount:                %s", result.amount)
    }
}
