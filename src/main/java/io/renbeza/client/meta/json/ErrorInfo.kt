package io.renbeza.client.meta.json

import io.renbeza.client.Tier

/**
 * An error code with its tier; the cause, when given, is the error it stands for.
 */
data class ErrorInfo @JvmOverloads constructor(
        val code: Int,
        val origin: Tier,
        val message: String? = null,
        val cause: ErrorInfo? = null
) {
    /** The error this one stands for at the end of its causes. */
    fun resolve(): ErrorInfo = cause?.resolve() ?: this
}
