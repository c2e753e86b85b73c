/*
 * Logs each stage of a refund that may ask for dcc, with amount and dcc packed into
 * RefundParameters instead of being exposed as separate properties. onCardData predicts in the log
 * whether the refund goes on with dcc, taking compatibility and supportability from the
 * parameters' dcc settings before the request options. onSuccess compares the final and dcc
 * currencies, and onFailure maps failure codes to short texts. The parameters are built once, so
 * every callback reads the same values.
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
import io.renbeza.client.domain.linked
import io.renbeza.client.transaction.RefundParameters
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

internal class RefundTransactionWithDccRefundParameters(
        amount: Amount,
        dcc: Boolean?,
        val logger: Logger,
        val mode: String
) : RefundTransaction {

    /**
     * Built at construction; amount and dcc are plain constructor arguments, so later code reaches
     * them only through parameters.
     */
    override val parameters: RefundParameters =
            RefundParameters.Builder()
                    .amount(amount)
                    .dcc(dcc)
                    .build()

    override fun onCardData(
            request: Request,
            type: TransactionType,
            cardData: CardData
    ) {

        // Throws ClassCastException if the request carries options of another type; these request
        // options still serve as the fallback below.
        val transactionRequestOptions = request.options() as TransactionRequestOptions
        val acquirerTerminal = cardData.acquirerAid.acquirerTerminal
        val refundPolicy = acquirerTerminal.refundPolicy
        val dccPolicy = acquirerTerminal.dccPolicy
        val supported = dccPolicy.supported
        val supportedCurrencies = request.capabilities.terminal.supportedCurrencies
        val cardCurrency = cardData.cardCurrency
        logger(
                "Card data read in Renbeza app for %srefund %s dcc: %s -> %s: (%s ~ %s): %s",
                if (linked(refundPolicy)) "linked " else "",
                mode,
                cardData.aid,
                cardData.acquirerAid,
                cardCurrency ?: "no card currency",
                supportedCurrencies,
                cardData
        )

        // A null card currency gives "unknown"; a currency present in the terminal's supported
        // list gives "supported", and any other gives "unsupported".
        val cardCurrencySupport = cardCurrency
                ?.let { if (it in supportedCurrencies) "supported" else "unsupported" }
                ?: "unknown"
        // dcc parameters take precedence over the request options
        val compatibility = parameters.dcc.compatibility ?: transactionRequestOptions.compatibility
        // Example: supportability unset in the parameters but FULL in the request options resolves
        // to FULL and drives the failure prediction below.
        val supportability = parameters.dcc.supportability ?: transactionRequestOptions.supportability

        // Any policy value other than FULL, null included, goes to the else branch.
        if (supported == ClientCompatibility.FULL)
        // payment processor supports dcc:
            logger(
                    "Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                    if (cardCurrencySupport == "supported") "out" else "",
                    supportability,
                    compatibility,
                    cardCurrencySupport,
                    acquirerTerminal
            )
        else
        // payment processor does not support dcc or unknown whether it does or not
            logger(
                    "Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s",
                    if (supported == null) "may" else "does",
                    if (supportability == ClientCompatibility.FULL) if (supported == null) "may fail" else "will fail" else "will continue",
                    supportability,
                    compatibility,
                    acquirerTerminal
            )

    }

    /**
     * dccCurrency is null when no dcc was applied. With mode "with", a missing dcc is logged as
     * not chosen by the card holder.
     */
    override fun onSuccess(request: Request, result: Transaction) {
        val currency = result.amount.currency
        val dccCurrency = result.dcc?.amount?.currency
        // Logs "changed" only when a dcc amount exists in a different currency. The last detail is
        // result.dcc or a placeholder for mode "with", a fixed text for "without", and "dcc
        // ignored" for any other mode.
        logger(
                "Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s",
                mode,
                if (dccCurrency != null && currency != dccCurrency) "changed" else "same",
                dccCurrency,
                currency,
                when (mode) {
                    "with" -> result.dcc ?: "dcc not chosen by card holder"
                    "without" -> "dcc not enabled"
                    else -> "dcc ignored"
                },
                result
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

        // The failure's own message, when non-null, is appended after either branch.
        val message = (if (request == null) {
            "Could not get request id for refund ${mode} dcc: %s"
        } else {
            // Code 200 is tested before the when and reports the SDK version from the request
            // capabilities; for example, code 1720 yields "dcc not available".
            val failureMessage =
                    if (failure.code == 200) "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                    else when (failure.code) {
                        1398 -> "feature(s) not supported"
                        1399 -> "feature(s) not available"
                        1700 -> "dcc not supported"
                        1720 -> "dcc not available"
                        else -> "other failure"
                    }
            "Could not process payment ${mode} dcc: $request -> $failureMessage: %s"
        }) + (failure.failureMessage?.let { " - failure message: $it" } ?: "")

        logger(
                failure.asFailureException(request),
                message,
                failure
        )

    }

}
