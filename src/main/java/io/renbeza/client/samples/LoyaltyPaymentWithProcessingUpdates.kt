package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.g.AmountSplitter
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.transaction.LoyaltyTransaction

/**
 * Custom loyalty payment that enables processing updates.
 * @param [amount] the payment amount
 * @param [scheme] the payment card scheme, or null
 */
internal class LoyaltyPaymentWithProcessingUpdates(override val amount: Amount,
                                                   override val scheme: Scheme?,
                                                   private val logger: Logger) : LoyaltyTransaction {

    /** Processing updates are always requested. */
    override val processingUpdates: Boolean = true

    /**
     * Logs the incoming loyalty token and answers with the payment amount.
     *
     * @param request the handler request
     * @param loyaltyToken the incoming loyalty token
     * @param response handler response receiving the resulting payment amount
     */
    override fun onAmount(request: Request,
                          @ShortLived loyaltyToken: LoyaltyToken,
                          response: Action.Callback<Amount>) {
        loyaltyToken.let {
            logger("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)",
                  request, it.token, it.scheme, it.partialPan, it.aid, it.acquirerAid)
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
        val description =
            if (null == request) "Could not get request id for loyalty payment: %s"
            else "Could not process loyalty payment: $request -> %s"

        // Both descriptions end with one "%s", which is filled by the failure argument.
        logger(failure.asFailureException(request), description, failure)
    }

    /**
     * Handler invoked with processing updates while the payment is being processed.
     * @param request the handler request
     * @param update the request processing update
     */
    override fun onProcessing(request: Request, update: String) {
        // Arguments follow the format order: update, elapsed time, request. "%d" requires
        // sinceLastUpdate to yield an integral value, or formatting fails.
        logger("Request %s ~%d ms ago in Renbeza: %s", update, request.sinceLastUpdate(), request)

        // Renbeza may report the request as complete while it is still processing in the client.
        if (request.state.complete) {
            // This is only a log line. Processing continues and onSuccess or onFailure still
            // decides the outcome.
            logger("Loyalty payment processing completed in Renbeza, but request is still processing: %s", request)
        }
    }

    /**
     * Handler invoked with the payment processed successfully.
     * @param request the handler request
     * @param result the successful payment result
     */
    override fun onSuccess(request: Request, result: Transaction) {
        val transactionScheme = result.scheme
        // Four placeholders take request, scheme, store and result in that order. The scheme is
        // logged first, then the store.
        logger("Processed loyalty payment with scheme: %s -> %s: %s -> %s", request, transactionScheme, result.store, result)

        val loyaltyToken = result.loyaltyToken
        // A transaction without a loyalty token is logged as "not available" rather than "null".
        logger("Loyalty token: %s -> %s", request, loyaltyToken ?: "not available")
    }
}
