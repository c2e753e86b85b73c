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
import io.renbeza.client.toJson
import io.renbeza.client.transaction.LoyaltyTransaction

/**
 * Custom loyalty payment that uses a pos reference number.
 * @param [amount] the payment amount
 * @param [scheme] the payment card scheme, or null
 * @param [posReferenceNumber] the pos reference number, or null
 */
internal class LoyaltyPaymentWithPosReferenceNumber(override val amount: Amount,
                                                    override val scheme: Scheme?,
                                                    override val posReferenceNumber: String?,
                                                    private val logger: Logger) : LoyaltyTransaction {

    /**
     * Logs the incoming loyalty token and answers with the payment amount.
     *
     * @param request the handler request
     * @param loyaltyToken the incoming loyalty token
     * @param response handler response receiving the resulting payment amount
     */
    override fun onAmount(
        request: Request,
        @ShortLived loyaltyToken: LoyaltyToken,
        response: Action.Callback<Amount>
    ) {
        loyaltyToken.let {
            logger(
                "Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, it.token, it
                    .scheme, it.partialPan, it.aid, it.acquirerAid
            )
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
    override fun onFailure(
        manager: Manager<*>,
        request: Request?,
        failure: Failure
    ) {
        // These "default" fallbacks only cover a null request. The null branch below does not use
        // them.
        val compatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"
        // Each branch ends with exactly one "%s", matching the single failure argument passed to
        // the logger.
        val description =
            if (null == request) "Could not get request id for loyalty payment: %s"
            else
                ("Could not process loyalty payment with $supportability supportability and $compatibility compatibility${": $request -> %s"}")

        logger(failure.asFailureException(request), description, failure)
    }

    /**
     * Handler invoked with the payment processed successfully.
     * @param request the handler request
     * @param result the successful payment result
     */
    override fun onSuccess(
        request: Request,
        result: Transaction
    ) {
        // The reference number decides both the format and the argument list. The two must stay
        // paired, with four placeholders without it and five with it.
        val referenceNumber = result.posReferenceNumber
        val compatibility =
            request.options.compatibility
        val supportability =
            request.options.supportability
        val message =
            if (referenceNumber == null)
                "Processed loyalty payment with %s supportability and %s compatibility without pos reference number: %s -> %s"
            else
                "Processed loyalty payment with %s supportability and %s compatibility with pos reference number: %s -> %s = %s"

        // The argument order follows the chosen message: supportability, compatibility and request
        // first, then the reference number if present, then the JSON.
        if (null == referenceNumber) logger(message, supportability, compatibility, request, result.toJson()) else logger(
            message, supportability, compatibility, request, referenceNumber, result
            .toJson()
        )

        val loyaltyToken = result.loyaltyToken

        // The Elvis fallback applies only to the loyalty token, so "not available" is logged when
        // the transaction has none.
        logger(
            "Loyalty token with %s supportability and %s compatibility: %s -> %s", supportability, compatibility, request, loyaltyToken
                ?: "not available"
        )
    }
}
