package io.renbeza.client.meta.messaging

/**
 * A connection failed or was closed; remote when the other side caused it.
 */
class ConnectionException @JvmOverloads constructor(message: String?, cause: Throwable? = null, val remote: Boolean = false) :
        Exception(message, cause)

/**
 * A message could not be sent; remote when the other side is gone.
 */
class SendException @JvmOverloads constructor(
        val sent: MessengerMessage,
        message: String,
        cause: Throwable? = null,
        remote: Boolean = false
) : Exception("$message: $sent", cause) {
    val isRemote: Boolean = remote
}

/** The sequence sent, or the send's failure thrown. */
fun Pair<SequenceId?, SendException?>.orThrow(): SequenceId =
        first ?: throw (second ?: IllegalStateException("Nothing sent"))
