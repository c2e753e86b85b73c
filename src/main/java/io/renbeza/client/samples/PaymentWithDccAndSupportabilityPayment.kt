/*
 * Logs a card payment that asks for dcc and predicts, from the card data read on the terminal,
 * whether dcc can go ahead under the request's supportability setting. amount and dcc come in
 * through the constructor for PaymentTransaction. label both names the payment in log lines and
 * picks how the dcc result is described on success. onCardData compares the card currency with the
 * terminal's supported currencies and checks the acquirer terminal's dcc policy. onFailure maps
 * known failure codes to reasons, and onSuccess reports whether dcc changed the transaction
 * currency.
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
import io.renbeza.client.transaction.TransactionRequestOptions

internal class PaymentWithDccAndSupportabilityPayment(
    override val amount: Amount,
    override val dcc: Boolean?,
    private val logger: Logger,
    private val label: String
) : PaymentTransaction {

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {

        // Extract items.
        val options = request.options() as TransactionRequestOptions
        val terminal = cardData.acquirerAid.acquirerTerminal
        val dccSupport = terminal.dccPolicy.supported
        val terminalCurrencies = request.capabilities.terminal.supportedCurrencies
        val cardCurrency = cardData.cardCurrency
        // Yields "supported" when the card currency is in the terminal's list, "unsupported" when
        // it is not, and "unknown" when the card has no currency.
        val cardCurrencyText = cardCurrency?.let { if (terminalCurrencies.contains(cardCurrency)) "supported" else "unsupported" }
            ?: "unknown"

        // Log the card data read in the payment app.
        logger(
            "Card data read in Renbeza app for payment %s dcc: %s -> %s: (%s ~ %s): %s",
            label,
            cardData.aid,
            cardData.acquirerAid,
            cardCurrency ?: "no card currency",
            terminalCurrencies,
            cardData
        )

        // Notify if it'll fail based on support and supportability.
        val supportability = options.supportability
        val compatibility = options.compatibility
        // Only a FULL dcc policy takes this branch; its first placeholder prints "*without*" when
        // the card currency is supported and "*with*" otherwise.
        if (dccSupport == ClientCompatibility.FULL) {
            logger(
                "Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                if (cardCurrencyText == "supported") "out" else "", supportability, compatibility, cardCurrencyText, terminal,
            )
        } else {
            // Worked cases: a non-null policy other than FULL with supportability FULL logs "does
            // not support dcc, transaction will fail". A null policy with FULL logs "may not
            // support dcc, transaction may fail". Any supportability other than FULL logs "will
            // continue".
            logger(
                "Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s",
                if (dccSupport != null) "does" else "may", if (supportability != ClientCompatibility.FULL) "will continue" else if (dccSupport != null) "will fail" else "may fail", supportability, compatibility, terminal
            )
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Without a request only the label is reported. With one, the failure code picks a reason,
        // and code 200 also prints the sdkVersion from the request's capabilities descriptor.
        val message = if (request == null) {
            "Could not get request id for payment $label dcc: %s"
        } else {
            val reason = when (failure.code) {
                200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                1700 -> "dcc not supported"
                1720 -> "dcc not available"
                1398 -> "feature(s) not supported"
                1399 -> "feature(s) not available"
                else -> "other failure"
            }
            "Could not process payment $label dcc: $request -> $reason: %s"
        }

        // Log swallowed exception, with the failure message when present.
        logger(failure.asFailureException(request), failure.failureMessage?.let { "$message - failure message: $it" } ?: message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // The transaction currency either changes or stays the same depending on dcc.
        val resultCurrency = result.amount.currency
        val dccCurrency = result.dcc?.amount?.currency
        // Counts as a change only when a dcc amount exists and its currency differs from the final
        // amount's, so a missing dcc always logs "same".
        val currencyChange = dccCurrency != null && resultCurrency != dccCurrency
        // The label text drives the dcc description. "with" logs result.dcc or a not-chosen note,
        // "without" logs that dcc was not enabled, and any other label logs "dcc ignored".
        logger(
            "Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s",
            label,
            if (currencyChange) "changed" else "same",
            dccCurrency,
            resultCurrency,
            when (label) {
                "with" -> result.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            },
            result
        )
    }
}
