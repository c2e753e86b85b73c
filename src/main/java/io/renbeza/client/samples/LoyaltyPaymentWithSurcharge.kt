package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountSurcharge
import io.renbeza.client.domain.amountWithoutSurcharge
import io.renbeza.client.meta.g.AmountSplitter
import io.renbeza.client.transaction.LoyaltyTransaction

/**
 * Loyalty payment that may enable loyalty payment surcharge.
 * @param [amount] the payment amount
 * @param [surcharge] the surcharge setting of the payment, or null
 * @param [label] the payment label
 */
internal class LoyaltyPaymentWithSurcharge(override val amount: Amount,
                                           override val surcharge: Boolean?,
                                           private val logger: Logger,
                                           private val label: String) : LoyaltyTransaction {

    /**
     * Logs the incoming loyalty token and answers with the payment amount.
     *
     * @param request the handler request
     * @param loyaltyToken the incoming loyalty token
     * @param response handler response receiving the resulting payment amount
     */
    override fun onAmount(request: Request,
                          loyaltyToken: LoyaltyToken,
                          response: Action.Callback<Amount>) {
        loyaltyToken.let {
            logger("Incoming loyalty token for loyalty payment %s surcharge: %s -> (%s, %s, %s, %s, %s)",
                  label, request, it.token, it.scheme, it.partialPan, it.aid, it.acquirerAid)
        }

        AmountSplitter.divideAndInvoke(2, amount, response, request)
    }

    /**
     * Handler invoked if the payment processing failed to be completed.
     * @param manager the manager invoking the request.
     * @param request the handler request, or null if the request could not be created
     * @param failure the failure
     */
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // These "default" fallbacks only matter when request is null. The null branch below does
        // not use them.
        val compatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"

        // The label is interpolated directly here, so each branch leaves only one "%s", which is
        // filled by the failure argument.
        val description =
            if (null == request) "Could not get request id for loyalty payment $label surcharge: %s"
            else {
                // Code 1610 gets a fixed text. Every other code uses the failure's own message,
                // which is interpolated as "null" when absent.
                val reason = if (failure.code == 1610) "surcharge not confirmed" else failure.message

                ("Could not process loyalty payment $label surcharge and $supportability supportability and $compatibility compatibility, failure: ${failure.code} -> $reason; $request -> %s")
            }

        logger(failure.asFailureException(request), description, failure)
    }

    /**
     * Handler invoked with the payment processed successfully.
     * @param request the handler request
     * @param result the successful payment result
     */
    override fun onSuccess(request: Request, result: Transaction) {
        val compatibility = request.options.compatibility
        val supportability = request.options.supportability
        val amountWithoutSurcharge = result.amountWithoutSurcharge
        val amountSurcharge = result.amountSurcharge


        // The pair is logged as (surcharge, amount without surcharge). This is the reverse of the
        // order in which the two values are read above.
        logger("Processed loyalty payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s",
              label, compatibility, request, amountSurcharge, amountWithoutSurcharge, result)

        logger("- Amount without surcharge:    %s", amountWithoutSurcharge)
        logger("- Surcharge amount:            %s", amountSurcharge)
        logger("- Surcharge in the minor unit: %s", result.surcharge)
        logger("- Final amount:                %s", result.amount)

        // A transaction without a loyalty token is logged as "not available".
        val loyaltyToken = result.loyaltyToken

        logger("Loyalty token with %s supportability and %s compatibility: %s -> %s", supportability, compatibility, request, loyaltyToken
                ?: "not available")
    }
}
