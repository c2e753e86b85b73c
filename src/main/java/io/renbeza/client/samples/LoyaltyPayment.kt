/*
 * Logs each stage of a loyalty payment with tipping and returns the configured amount when a
 * loyalty token arrives. The amount and tipping values are supplied at construction and exposed
 * through LoyaltyTransaction, while name only labels log lines. onAmount reports the token and
 * hands the callback on. onFailure turns a failure into one logged exception, and onSuccess breaks
 * the finished transaction into its tip and amount parts.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.domain.getAmountAdded
import io.renbeza.client.domain.getAmountSubtotal
import io.renbeza.client.domain.getAmountTip
import io.renbeza.client.domain.getAmountWithoutTip
import io.renbeza.client.meta.g.AmountSplitter
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.Tipping

internal class LoyaltyPayment(
    override val amount: Amount,
    override val tipping: Tipping,
    private val logger: Logger,
    private val name: String
) : LoyaltyTransaction {

    /**
     * Logs the token, scheme, partial PAN, AID and acquirer AID fields of the token. It then
     * passes the fixed amount, the callback and the request to AmountSplitter, which is left to
     * answer response, since this method never calls response directly.
     */
    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger(
            "Incoming loyalty token for loyalty payment %s tipping: %s -> (%s, %s, %s, %s, %s)",
            name, request,
            loyaltyToken.token,
            loyaltyToken.scheme,
            loyaltyToken.partialPan,
            loyaltyToken.aid,
            loyaltyToken.acquirerAid
        )

        // Hand the amount back through the callback.
        AmountSplitter.divideAndInvoke(2, amount, response, request)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

        // Extract details.
        val compatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"

        // A null request gets a short message whose %s is filled by the failure argument.
        // Otherwise the failure code and message are embedded directly, and the trailing %s after
        // the request also takes the failure.
        val message = if (request == null) {
            "Could not get request id for loyalty payment $name tipping: %s"
        } else {
            "Could not process loyalty payment $name tipping and $supportability supportability and $compatibility compatibility, failure: ${failure.code} -> ${failure.message}; $request -> %s"
        }

        // Log swallowed exception.
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Extract items.
        val compatibility = request.options.compatibility
        val supportability = request.options.supportability
        logger(
            "Processed loyalty payment %s tipping and %s supportability and %s compatibility: %s -> (%s, %s) = %s",
            name,
            supportability,
            compatibility,
            request,
            getAmountTip(result),
            getAmountWithoutTip(result),
            result
        )
        // The tip pair is destructured through the domain's component1 and component2 extensions,
        // and both lines are logged only when the transaction carries a tip.
        result.tip?.let { tip ->
            tip.component1().let { amount ->
                tip.component2().let { employee ->
                    logger("- Tip:                %s", amount)
                    logger("- Employee:           %s", employee)
                }
            }
        }
        // These five amount lines run on every success, whether or not a tip was present.
        logger("- Amount tip:         %s", getAmountTip(result))
        logger("- Amount without tip: %s", getAmountWithoutTip(result))
        logger("- Amount added:       %s", getAmountAdded(result))
        logger("- Amount subtotal:    %s", getAmountSubtotal(result))
        logger("- Amount final:       %s", result.amount)
        // A missing loyalty token is logged as "not available" rather than null.
        result.loyaltyToken.let {
            logger(
                "Loyalty token with %s supportability and %s compatibility: %s -> %s",
                supportability, compatibility, request,
                it ?: "not available"
            )
        }
    }
}
