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
import io.renbeza.client.domain.processor
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.g.AmountSplitter
import io.renbeza.client.transaction.LoyaltyTransaction

/**
 * Custom loyalty payment that optionally enables Dynamic Currency Conversion.
 * @param [amount] the payment amount
 * @param [scheme] the payment card scheme, or null
 * @param [dcc] the DCC setting of the payment, or null
 * @param [dccMode] the DCC mode used in log output: "with", "without", or any other value when DCC is ignored
 */
internal class LoyaltyPaymentWithDcc(override val amount: Amount,
                                     override val scheme: Scheme?,
                                     override val dcc: Boolean?,
                                     private val logger: Logger,
                                     private val dccMode: String) : LoyaltyTransaction {

    /**
     * Logs the incoming loyalty token and answers with the payment amount.
     *
     * @param request the handler request
     * @param loyaltyToken the incoming loyalty token
     * @param response handler response receiving the resulting payment amount
     */
    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        // The log line leads with the processor of the acquirer AID. It shows "null" when the
        // token carries no acquirer AID.
        loyaltyToken.let {
            logger("Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s)",
                  it.acquirerAid?.processor,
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
        // Failure codes not listed below all collapse into "other failure". Code 200 also reads
        // the SDK version from the request's capabilities, which is only possible because this
        // branch has a non-null request.
        val description =
            if (null == request) "Could not get request id for loyalty payment $dccMode dcc"
            else
                ("Could not process loyalty payment $dccMode dcc: $request -> ${
                    when (failure.code) {
                        1700 -> "dcc not supported"

                        1400 -> "loyalty not supported"

                        200 ->
                            "incompatible Renbeza SDK: " + request.capabilities.descriptor.sdkVersion

                        1398 -> "feature(s) not supported"

                        else -> "other failure"
                    }
                }")
        // The trailing "%s" is filled by the failure passed to the logger below. Both branches
        // therefore share a single placeholder.
        val template = description + ": %s"

        // Append failure description if available.
        val failureDescription = failure.failureMessage
        // The failure message goes after the placeholder, so it appears after the formatted
        // failure in the output.
        val message = failureDescription?.let {"$template - failure message: $it" } ?: template

        logger(failure.asFailureException(request), message, failure)
    }

    /**
     * Handler invoked with the payment processed successfully.
     * @param request the handler request
     * @param result the successful payment result
     */
    override fun onSuccess(request: Request, result: Transaction) {
        val loyaltyToken = result.loyaltyToken
        val currency = result.amount.currency
        val dccCurrency = result.dcc?.amount?.currency
        // Without a DCC amount, dccCurrency is null and the payment stayed in its currency.
        val sameCurrency = dccCurrency == null || currency == dccCurrency

        // Only the "with" mode logs the actual DCC result. When none came back, the cardholder is
        // taken not to have chosen it.
        val dccResult =
            if ("with" == dccMode) (result.dcc ?: "dcc not chosen by card holder")
            else if ("without" == dccMode) "dcc not enabled" else "dcc ignored"

        // The "loyalty " prefix carries its own trailing space, so a missing loyalty token still
        // reads "Processed payment".
        logger("Processed %spayment %s dcc with %s currency: (%s, %s) -> %s: %s",
               if (loyaltyToken != null) "loyalty " else "", dccMode,
               if (sameCurrency) "same" else "changed", dccCurrency, currency, dccResult, result)
    }
}
