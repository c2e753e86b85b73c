/*
 * Implements a loyalty payment whose amount and scheme are fixed at construction, answering the
 * app only in onAmount and otherwise just logging what each callback delivers. The callbacks share
 * no state beyond the three constructor values, and none of them stores anything from its
 * arguments.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.processor
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.g.AmountSplitter
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

/**
 * Loyalty payment that takes its amount and scheme at construction and only logs what the Renbeza
 * app reports at each step.
 */
class LoyaltyPaymentSample(

    override val amount: Amount,
    override val scheme: Scheme,
    private val logger: Logger

) : LoyaltyTransaction {

    /**
     * Logs the token fields before handing the stored amount on. The token is marked ShortLived,
     * so only its fields are read here and it is not kept. The callback is not invoked directly:
     * it goes, with the request, to AmountSplitter.divideAndInvoke with the count 2.
     */
    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {

        // acquirerAid can be null, so the processor is read with a safe call and logged as null in
        // that case.
        val acquirerAid = loyaltyToken.acquirerAid
        logger(
            "Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s)",
            acquirerAid?.processor,
            request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, acquirerAid
        )

        // provide the amount to the callback
        AmountSplitter.divideAndInvoke(2, amount, response, request)

    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {

        val requestOptions =  request.options() as TransactionRequestOptions

        logger(
            "Card data read in Renbeza app: %s -> %s: %s",
            cardData.aid, cardData.acquirerAid, cardData
        )

        val acquirerTerminal = cardData.acquirerAid.acquirerTerminal

        val loyalty = acquirerTerminal.loyaltyPolicy.supported
        val supportability = requestOptions.supportability
        val compatibility = requestOptions.compatibility

        // loyalty is null when the terminal policy gives no answer, and null lands here just as
        // any non-FULL value does. The wording then hinges on supportability: FULL says the
        // transaction will fail, or may fail when loyalty is null; any other value says it
        // continues.
        if (loyalty != FULL) {
            logger("Payment processor %s *not* support loyalty, transaction %s because %s supportability and %s compatibility are applicable: %s",
                    if (loyalty==null) "may" else "does",
                    if (supportability==FULL) if (loyalty==null) "may fail" else "will fail" else "will continue",
                    supportability, compatibility, acquirerTerminal)
        }

        else {
            logger("Payment processor *does* support loyalty, transaction will continue with %s supportability and %s compatibility: %s",
                    supportability, compatibility, acquirerTerminal)
        }

    }

    override fun onSuccess(request: Request, result: Transaction) {

        logger(
            "Processed loyalty payment with scheme: %s -> %s: %s -> %s",
            request, result.scheme, result.store, result
        )

        // A transaction without a loyalty token logs the fixed text instead of null.
        logger("Loyalty token: %s",
                result.loyaltyToken ?: "not available")

    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // With a request, the request is written into the template, leaving one %s for the failure
        // argument; without one, a generic template is used. In both cases the failure's own
        // message, when present, is appended after " - failure message: ".
        val failureMessage = request?.let { "Could not process loyalty payment: $request -> %s" } ?: "Could not get request id for loyalty payment: %s"
        logger(
            failure.asFailureException(request),
            failureMessage.let { failure.failureMessage?.let { message -> "$it - failure message: $message" } ?: it },
            failure
        )
    }

}
