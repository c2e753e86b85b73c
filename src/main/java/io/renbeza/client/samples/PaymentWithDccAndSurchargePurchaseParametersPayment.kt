/*
 * Logs a card payment whose dcc and surcharge choices are packed into PurchaseParameters at
 * construction, then forecasts for each feature whether the payment will continue or fail. The
 * constructor's amount, dcc flag, dcc compatibility, dcc supportability and surcharge flag are
 * used only to build parameters. dccMode and surchargeMode label log lines and choose how results
 * are described. onCardData reads the acquirer terminal's dcc and surcharge policies, onFailure
 * maps known failure codes to reasons, and onSuccess reports the currency outcome of dcc together
 * with any surcharge.
 */
package io.renbeza.client.samples

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.PurchaseParameters
import io.renbeza.client.transaction.TransactionRequestOptions

internal class PaymentWithDccAndSurchargePurchaseParametersPayment(amount: Amount, dcc: Boolean?, dccCompatibility: ClientCompatibility?, dccSupportability: ClientCompatibility?, surcharge: Boolean?, private val logger: Logger, private val dccMode: String, private val surchargeMode: String) : PaymentTransaction {

    /**
     * Built once when the object is created, so onCardData later sees the same dcc compatibility
     * and supportability passed to the constructor, either of which may be null.
     */
    override val parameters: PurchaseParameters = PurchaseParameters.Builder()
        .amount(amount)
        .dcc(dcc, dccCompatibility, dccSupportability)
        .surcharge(surcharge)
        .build()

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {

        // Extract items.
        val options = request.options() as TransactionRequestOptions
        val terminal = cardData.acquirerAid.acquirerTerminal
        val dccSupport = terminal.dccPolicy.supported
        val surchargeSupport = terminal.surchargePolicy.supported
        val terminalCurrencies = request.capabilities.terminal.supportedCurrencies
        val cardCurrency = cardData.cardCurrency
        // Gives the same three-way result as elsewhere: "supported", "unsupported", or "unknown"
        // when the card reports no currency.
        val cardCurrencyText = cardCurrency?.let { if (terminalCurrencies.contains(cardCurrency)) "supported" else "unsupported" } ?: "unknown"

        // Log the card data read in the payment app.
        logger(
            "Card data read in Renbeza app for payment %s dcc and %s surcharge: %s -> %s: (%s ~ %s): %s",
            dccMode, surchargeMode, cardData.aid, cardData.acquirerAid, cardCurrency ?: "no card currency", terminalCurrencies, cardData
        )

        // Notify if it'll fail based on support and supportability.
        val dccCompatibility = parameters.dcc.compatibility ?: options.compatibility
        val dccSupportability = parameters.dcc.supportability ?: options.supportability
        // Surcharge has no per-transaction compatibility or supportability in parameters here, so
        // both come straight from the request options.
        val surchargeCompatibility = options.compatibility
        val surchargeSupportability = options.supportability
        // Example: a FULL dcc policy with a card currency in the terminal list logs "*without*
        // dcc", while an unsupported or unknown card currency logs "*with* dcc".
        if (dccSupport == ClientCompatibility.FULL) {
            logger(
                "Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                if (cardCurrencyText == "supported") "out" else "", dccSupportability, dccCompatibility, cardCurrencyText, terminal
            )
        } else {
            // Uses the same decision as the surcharge check below. Supportability other than FULL
            // always reads "will continue"; otherwise a known non-FULL policy reads "will fail"
            // and a null policy reads "may fail".
            logger(
                "Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s",
                if (dccSupport != null) "does" else "may", if (dccSupportability != ClientCompatibility.FULL) "will continue" else if (dccSupport != null) "will fail" else "may fail", dccSupportability, dccCompatibility, terminal
            )
        }
        // Unlike the dcc branch, this check does not depend on the card currency.
        if (surchargeSupport == ClientCompatibility.FULL) {
            logger("Payment processor *does* support surcharge, transaction will continue *with* surcharge with %s supportability and %s compatibility: %s", surchargeSupportability, surchargeCompatibility, terminal)
        } else {
            logger(
                "Payment processor %s *not* support surcharge, transaction %s because %s supportability and %s compatibility are applicable: %s",
                if (surchargeSupport != null) "does" else "may", if (surchargeSupportability != ClientCompatibility.FULL) "will continue" else if (surchargeSupport != null) "will fail" else "may fail", surchargeSupportability, surchargeCompatibility, terminal
            )
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Codes 1600 and 1620 add surcharge reasons to the dcc and feature codes, and any unlisted
        // code is reported as "other failure".
        val message = if (request == null) {
            "Could not get request id for payment $dccMode dcc and $surchargeMode surcharge: %s"
        } else {
            val reason = when (failure.code) {
                200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                1600 -> "surcharge not supported"
                1620 -> "surcharge not available"
                1700 -> "dcc not supported"
                1720 -> "dcc not available"
                1398 -> "feature(s) not supported"
                1399 -> "feature(s) not available"
                else -> "other failure"
            }
            "Could not process payment $dccMode dcc and $surchargeMode surcharge: $request -> $reason: %s"
        }

        // Log swallowed exception, with the failure message when present.
        logger(failure.asFailureException(request), failure.failureMessage?.let { "$message - failure message: $it" } ?: message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // The transaction currency either changes or stays the same depending on dcc.
        val resultCurrency = result.amount.currency
        // A null dcc currency yields "same" in the log even though no currencies are then
        // compared.
        val dccCurrency = result.dcc?.amount?.currency
        // Two independent descriptions follow: dccMode picks the dcc text and surchargeMode the
        // surcharge text, each with "with", "without" and a fallback for any other value. Under
        // "with", a null result.surcharge logs "no surcharge applied".
        logger(
            "Processed payment %s dcc with %s currency and %s surcharge: (%s, %s) -> (%s, %s): %s",
            dccMode,
            if (dccCurrency != null && dccCurrency != resultCurrency) "changed" else "same",
            surchargeMode,
            dccCurrency,
            resultCurrency,
            when (dccMode) {
                "with" -> result.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            },
            when (surchargeMode) {
                "with" -> result.surcharge ?: "no surcharge applied"
                "without" -> "surcharge not enabled"
                else -> "surcharge ignored"
            },
            result
        )
    }
}
