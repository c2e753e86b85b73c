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
import io.renbeza.client.meta.g.AmountSplitter
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.StoreCard

/**
 * Loyalty payment that optionally stores the card for future use.
 * @param [amount] the loyalty payment amount
 * @param [storeCard] desired store card configuration
 * @param [label] the loyalty payment label
 */
class LoyaltyPaymentWithStoreCard(override val amount: Amount,
                                  override val storeCard: StoreCard,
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
            logger("Incoming loyalty token for loyalty payment %s store card: %s -> (%s, %s, %s, %s, %s)",
                  label, request, it.token, it.scheme, it.partialPan, it.aid, it.acquirerAid)
        }
        // This handler never invokes the response directly. The amount and callback are handed to
        // AmountSplitter together with the request.
        AmountSplitter.divideAndInvoke(2, amount, response, request)
    }

    /**
     * Handler invoked if the payment processing failed to be completed.
     * @param manager the manager invoking the request.
     * @param request the handler request, or null if the request could not be created
     * @param failure the failure
     */
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val compatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"

        // Both branches must keep exactly two "%s" placeholders, label first and failure second,
        // because the logger call passes those two arguments.
        val description =
            if (null == request) "Could not get request id for loyalty payment %s store card: %s"
            else {
                // Only four store card codes get a fixed text. Any other code uses the failure's
                // own message, and a null message is interpolated as "null".
                val reason = when (failure.code) {
                    1550 -> "payment service provider failed to store the card"
                    1500 -> "card not supported by payment service provider"
                    1510 -> "store card manually cancelled by end-user"
                    300 -> "missing privilege(s)"
                    else -> failure.message
                }

                ("Could not process loyalty payment %s store card with $supportability supportability and $compatibility compatibility, failure: ${failure.code} -> $reason; $request -> %s")
            }

        // The label fills the first placeholder and the failure the second, in either branch.
        logger(failure.asFailureException(request), description, label, failure)
    }

    /**
     * Handler invoked with the payment processed successfully.
     * @param request the handler request
     * @param result the successful payment result
     */
    override fun onSuccess(request: Request, result: Transaction) {
        val compatibility = request.options.compatibility
        val supportability = request.options.supportability

        // A null card token skips the token details below. The stored flag is still logged from
        // cardStored.
        val storedCard = result.cardToken

        // Seven placeholders are filled, in order: label, supportability, compatibility, request,
        // token, stored flag, result.
        logger("Processed loyalty payment %s store card with %s supportability and %s compatibility: %s -> (%s, %s) = %s",
              label, supportability, compatibility, request, storedCard, result.cardStored, result)

        // Card token details:
        storedCard?.apply {
            // Destructuring relies on the imported component1 and component2 extensions. It yields
            // the token first and the provider second.
            val (cardToken, cardTokenProvider) = this

            logger("Card token: %s", cardToken)
            logger("Provider:   %s", cardTokenProvider)
        }

        // A transaction without a loyalty token is logged as "not available".
        val loyaltyToken = result.loyaltyToken

        logger("Loyalty token with %s supportability and %s compatibility: %s -> %s", supportability, compatibility, request, loyaltyToken
                ?: "not available")
    }
}
