/*
 * Implements a loyalty payment with a fixed amount and scheme. Besides the basic loyalty logging,
 * it reports the application ids and card-holder locale carried in the request options, and the
 * card's locale map. onAmount and onCardData both cast request.options() to
 * TransactionRequestOptions, so they expect transaction requests. onAmount hands the amount back
 * through AmountSplitter, while the remaining callbacks only log. No state is kept beyond the
 * constructor values.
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
import io.renbeza.client.domain.supportedCardLocale
import io.renbeza.client.domain.supportedCardLocales
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.g.AmountSplitter
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

class LoyaltyPaymentWithApplicationIdsAndCardSelectionSample(

    override val amount: Amount,
    override val scheme: Scheme,
    private val logger: Logger

) : LoyaltyTransaction {

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {

        // The cast throws ClassCastException if the options are of another type; here they are
        // read only to log the application ids.
        val requestOptions = request.options() as TransactionRequestOptions
        val acquirerAid = loyaltyToken.acquirerAid
        logger(
            "Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s) -> %s",
            acquirerAid?.processor,
            request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, acquirerAid, requestOptions.applicationIds
        )

        // provide the amount to the callback
        AmountSplitter.divideAndInvoke(2, amount, response, request)

    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {

        val requestOptions =  request.options() as TransactionRequestOptions

        val cardLocales = cardData.cardLocales

        // Classifies the locale map by its values. A null map gives "card locales not available",
        // an empty one "no card locales", a mix of null and non-null values "some", all non-null
        // values "all", and only all-null values reach the last text. Emptiness must be tested
        // first, because all { } is true for an empty map. Example: values [a, null, b] match the
        // mixed case and log supportedCardLocale() next to the whole map.
        val cardHolderLocale : String = cardLocales?.run {
            if (isEmpty()) "no card locales" else
            if (values.run { any { it != null } and any { it == null }}) "some card locales supported, using ${cardData.supportedCardLocale()} from $this" else
            if (values.run { all { it != null }})                  "all card locales supported, using ${cardData.supportedCardLocale()} from ${cardData.supportedCardLocales()}" else
                                                                   "all card locales unsupported: $this"
        } ?: "card locales not available"

        // The %d slot gets the map size, or 0 when the map is null, so it stays an Int as the
        // format requires.
        logger(
            "Card data read in Renbeza app: %s -> %s: %s -> %s (%d) -> %s: %s",
            cardData.aid, cardData.acquirerAid, cardData, cardHolderLocale, cardLocales?.size ?: 0, requestOptions.cardHolderLocale, requestOptions.applicationIds
        )

        val acquirerTerminal = cardData.acquirerAid.acquirerTerminal

        val loyalty = acquirerTerminal.loyaltyPolicy.supported
        val supportability = requestOptions.supportability
        val compatibility = requestOptions.compatibility

        // Any value but FULL, including a null policy answer, logs that the processor lacks
        // loyalty. FULL supportability then turns the outcome into a failure, or a possible
        // failure when the answer is null.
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
            "Processed loyalty payment with aid: %s -> %s: %s -> %s",
            request, result.aid, result.store, result
        )

        logger("Loyalty token for %s: %s",
                result.aid,
                result.loyaltyToken ?: "not available")

    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // When present, the request is interpolated into the template, leaving a single %s for the
        // failure argument. Only this template and the failure are logged; the failure's own
        // message is not added.
        val failureMessage = request?.let { "Could not process loyalty payment: $request -> %s" } ?: "Could not get request id for loyalty payment: %s"
        logger(
                failure.asFailureException(request),
                failureMessage,
                failure
        )
    }

}
