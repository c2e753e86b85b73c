package io.renbeza.client.meta.messaging

import android.os.Messenger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException

/**
 * The messages of a connection that wait for a reply, by sequence. A reply is matched by the
 * sequence it answers and goes to the waiting callback; a wait that runs out calls it with a
 * TimeoutException; clearing calls every waiting callback with the error.
 */
class SequenceTracker(private val connection: MessengerConnection) {

    class Pending(
            val remote: Messenger?,
            val sequence: SequenceId?,
            val tag: String?,
            val timeout: Long,
            val value: ((MessengerConnection, MessengerMessage?, Exception?) -> Unit)?
    ) {
        internal var task: Runnable? = null

        /** Still waiting for its reply. */
        val isActive: Boolean get() = value != null

        /** Whether a reply was found for it. */
        val found: Boolean get() = value != null
    }

    private val none = Pending(null, null, null, 0, null)

    val pending: MutableMap<SequenceId, Pending> = ConcurrentHashMap()

    fun listen(remote: Messenger?, message: MessengerMessage, timeout: Long,
               onReply: (MessengerConnection, MessengerMessage?, Exception?) -> Unit) {
        val sequence = message.sequence ?: return
        val waiting = Pending(remote, sequence, message.tag, timeout, onReply)
        pending[sequence] = waiting
        if (timeout > 0) {
            waiting.task = connection.postDelayed(timeout, "timeout $message") {
                if (pending.remove(sequence, waiting)) {
                    onReply(connection, null, TimeoutException("No reply within $timeout ms: $message"))
                }
            }
        }
    }

    /** The waiting entry the received reply answers, taken out; not found when none waits. */
    fun take(received: MessengerMessage): Pending {
        val waiting = received.inReplyTo?.let { pending.remove(it) } ?: return none
        waiting.task?.let { connection.cancelTask(it) }
        return waiting
    }

    fun find(remote: Messenger, sequence: SequenceId): Pending =
            pending[sequence]?.takeIf { it.remote == remote } ?: none

    /** Stops waiting for the reply, without calling back. */
    fun cancel(remote: Messenger, sequence: SequenceId): Boolean {
        val waiting = find(remote, sequence).takeIf { it.isActive } ?: return false
        waiting.task?.let { connection.cancelTask(it) }
        return pending.remove(sequence, waiting)
    }

    fun clear(error: Exception) {
        for (sequence in pending.keys.toList()) {
            val waiting = pending.remove(sequence) ?: continue
            waiting.task?.let { connection.cancelTask(it) }
            waiting.value?.invoke(connection, null, error)
        }
    }

    fun count(remote: Messenger): Int = pending.values.count { it.remote == remote }

    fun countTagged(remote: Messenger, tag: String): Int = pending.values.count { it.remote == remote && it.tag == tag }
}
