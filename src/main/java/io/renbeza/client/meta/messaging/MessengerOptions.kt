package io.renbeza.client.meta.messaging

import android.os.Looper
import io.renbeza.client.meta.logging.Logger

/**
 * How a connection runs: its log, the looper it handles messages on (null: a thread of its own),
 * whether messages are traced, whether a repeated sequence fails the send, and how long a reply is
 * waited for (ms).
 */
class MessengerOptions @JvmOverloads constructor(
        val log: Logger = Logger(),
        val looper: Looper? = null,
        val traceMessages: Boolean = false,
        val crashOnErrors: Boolean = false,
        val syncConnectionTimeout: Long = 30_000
)
