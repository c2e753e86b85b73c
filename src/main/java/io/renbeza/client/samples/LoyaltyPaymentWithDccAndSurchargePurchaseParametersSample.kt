/*
 * Implements a loyalty payment that also asks for DCC and surcharge, through PurchaseParameters
 * built once at construction. It logs how the terminal's policies and the card currency bear on
 * each feature. The scheme, DCC and surcharge constructor arguments serve only to build
 * parameters. dccOption and surchargeOption are free-form labels that appear in every message and,
 * in onSuccess, choose how the DCC and surcharge results are reported. onCardData reads the DCC
 * settings back from parameters, falling back to the request options, while onFailure maps known
 * failure codes to short reasons.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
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
import io.renbeza.client.transaction.PurchaseParameters
import io.renbeza.client.transaction.TransactionRequestOptions

/**
 * Constructor arguments without val are not stored; they reach the transaction only through
 * parameters. The nullable DCC and surcharge arguments are passed to the builder as given.
 */
class LoyaltyPaymentWithDccAndSurchargePurchaseParametersSample(

    override val amount: Amount,
    scheme: Scheme,
    dccEnabled: Boolean?,
    dccCompatibility: ClientCompatibility?,
    dccSupportability: ClientCompatibility?,
    surchargeEnabled: Boolean?,
    private val logger: Logger,
    private val dccOption: String,
    private val surchargeOption: String

) : LoyaltyTransaction {

    /**
     * Built during construction from the arguments, so it stays fixed for the instance's lifetime;
     * amount is both a property and part of these parameters.
     */
    override val parameters = PurchaseParameters.Builder()
        .amount(amount)
        .scheme(scheme)
        .dcc(dccEnabled, dccCompatibility, dccSupportability)
        .surcharge(surchargeEnabled)
        .build()

    /**
     * As in the plain loyalty flow, the token is only logged, and the callback goes through
     * AmountSplitter.divideAndInvoke with the count 2 and the request.
     */
    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {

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

        val requestOptions = request.options() as TransactionRequestOptions
        val acquirerTerminal = cardData.acquirerAid.acquirerTerminal

        val loyaltyPolicy = acquirerTerminal.loyaltyPolicy
        val dccPolicy = acquirerTerminal.dccPolicy
        val surchargePolicy = acquirerTerminal.surchargePolicy

        val loyalty = loyaltyPolicy.supported
        val dcc = dccPolicy.supported
        val surcharge = surchargePolicy.supported

        // Terminal currencies come from the request's capabilities. The card currency can be null,
        // and the log then shows a fixed text in its place.
        val terminalCurrencies = request.capabilities.terminal.supportedCurrencies
        val cardCurrency = cardData.cardCurrency

        logger(
            "Card data read in Renbeza app for loyalty payment %s dcc and %s surcharge: %s -> %s: (%s ~ %s): %s",
            dccOption, surchargeOption,
            cardData.aid, cardData.acquirerAid, cardCurrency ?: "no card currency", terminalCurrencies, cardData
        )

        // Takes three states: "unknown" when the card gives no currency, otherwise "supported" or
        // "unsupported" by membership in the terminal's list. For example, a card currency missing
        // from that list gives "unsupported".
        val currencySupported = cardCurrency?.let { currency ->
            if (currency in terminalCurrencies) "supported" else "unsupported"
        } ?: "unknown"

        val supportability = requestOptions.supportability
        val compatibility = requestOptions.compatibility

        // Settings given in parameters win, and a null DCC supportability or compatibility falls
        // back to the request-wide value. The DCC messages can therefore show values that differ
        // from the loyalty and surcharge ones.
        val dccSupportability = parameters.dcc.supportability ?: requestOptions.supportability
        val dccCompatibility = parameters.dcc.compatibility ?: requestOptions.compatibility

        // Each of the three features is checked against FULL on its own, so one card can log
        // support for one feature and lack of another. A null policy answer is worded as "may".
        if (loyalty == FULL) {
            logger("Payment processor *does* support loyalty, transaction will continue *with%s* loyalty " +
                    "with %s supportability and %s compatibility for %s card currency: %s",
                    if (currencySupported == "supported") "out" else "",
                    supportability, compatibility, currencySupported, acquirerTerminal)
        } else {
            logger("Payment processor %s *not* support loyalty, transaction %s because %s supportability is specified: %s",
                    if (loyalty==null) "may" else "does",
                    if (compatibility==FULL) if (loyalty==null) "may fail" else "will fail" else "will continue",
                    compatibility, acquirerTerminal)
        }

        // Here the outcome depends on dccCompatibility, the merged value from above, not on the
        // request-wide compatibility.
        if (dcc == FULL) {
            logger("Payment processor *does* support dcc, transaction will continue *with%s* dcc " +
                    "with %s supportability and %s compatibility for %s card currency: %s",
                    if (currencySupported == "supported") "out" else "",
                    dccSupportability, dccCompatibility, currencySupported, acquirerTerminal)
        } else {
            logger("Payment processor %s *not* support dcc, transaction %s because %s supportability is specified: %s",
                    if (dcc==null) "may" else "does",
                    if (dccCompatibility==FULL) if (dcc==null) "may fail" else "will fail" else "will continue",
                    dccCompatibility, acquirerTerminal)
        }

        if (surcharge == FULL) {
            logger("Payment processor *does* support surcharge, transaction will continue *with* surcharge " +
                    "with %s supportability and %s compatibility: %s",
                    supportability, compatibility, acquirerTerminal)
        } else {
            logger("Payment processor %s *not* support surcharge, transaction %s because %s supportability is specified: %s",
                    if (surcharge==null) "may" else "does",
                    if (compatibility==FULL) if (surcharge==null) "may fail" else "will fail" else "will continue",
                    compatibility, acquirerTerminal)
        }

    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Loyalty is inferred from whether the result carries a token, and it only changes the
        // wording of the log.
        val loyalty = result.loyaltyToken != null

        val oldCurrency = result.amount.currency
        val newCurrency = result.dcc?.amount?.currency
        // With no DCC amount, newCurrency is null and the currency stayed the same.
        val currencies = if (newCurrency == null || oldCurrency == newCurrency) "same" else "changed"

        // dccOption picks the report. "with" logs the DCC result, or a fixed text when the result
        // has none, while "without" and any other label log fixed text only. surchargeOption is
        // handled the same way below.
        val dcc = when (dccOption) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }

        val surcharge = when (surchargeOption) {
            "with" -> result.surcharge ?: "no surcharge applied"
            "without" -> "surcharge not enabled"
            else -> "surcharge ignored"
        }

        // newCurrency is logged before oldCurrency. For a result in EUR with a DCC amount in USD,
        // this logs (USD, EUR) and "changed".
        logger("Processed %spayment %s dcc with %s currency and %s surcharge: (%s, %s) -> (%s, %s): %s",
                if (loyalty) "loyalty " else "", dccOption, currencies, surchargeOption, newCurrency, oldCurrency, dcc, surcharge, result
        )

    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

        // The code lookup runs only when a request exists, because code 200 reads the SDK version
        // from the request's capabilities. Without a request, the generic template is used and the
        // code is never examined.
        val failureMessage = request?.let {
            // Codes not listed map to "other failure". The reason sits before the final %s, which
            // the failure argument fills.
            val message = when (failure.code) {
                200 -> "incompatible Renbeza SDK: ${it.capabilities.descriptor.sdkVersion}"
                1700 -> "dcc not supported"
                1720 -> "dcc not available"
                1600 -> "surcharge not supported"
                1620 -> "surcharge not available"
                1398 -> "feature(s) not supported"
                1399 -> "feature(s) not available"
                1400 -> "loyalty not supported"
                1420 -> "loyalty not available"
                else -> "other failure"
            }
            "Could not process loyalty payment $dccOption dcc and $surchargeOption surcharge: $request -> $message: %s"
        } ?: "Could not get request id for loyalty payment $dccOption dcc and $surchargeOption surcharge: %s"

        // The failure's own message, when present, is appended after " - failure message: ".
        logger(
                failure.asFailureException(request),
                failure.failureMessage?.let { "$failureMessage - failure message: $it" } ?: failureMessage,
                failure
        )

    }

}
