package io.renbeza.client

/**
 * Why an action failed: its code, the tier it came from and, when given, the message the Renbeza
 * app or the processor sent with it.
 */
open class Failure @JvmOverloads constructor(
        val code: Int,
        val message: String?,
        val origin: Tier = Tier.APP,
        val failureMessage: String? = null,
        val detailedCode: Int? = null,
        val cause: Throwable? = null
) {

    fun asFailureException(request: Request?): FailureException = FailureException(this, request)

    override fun toString(): String =
            "Failure(" + code + (detailedCode?.let { "/$it" } ?: "") + ", " + origin + ", " + message +
                    (failureMessage?.let { ", $it" } ?: "") + ")"
}

/**
 * A failure as an exception, for logging it with its request.
 */
class FailureException(val failure: Failure, val request: Request?) :
        Exception("${failure.code} ${failure.message}" + (request?.let { ": $it" } ?: ""), failure.cause)
