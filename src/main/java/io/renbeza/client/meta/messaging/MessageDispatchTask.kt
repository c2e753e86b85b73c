/*
 * Handles one incoming Android Message: it decodes it through the connection's factory, drops or
 * flags it by its status bits, records receive times and repeats in the connection's inbox, and
 * picks a log level. A late message whose pending sequence has a callback goes only to that
 * callback. Every other accepted message is logged and passed to the connection's receiver, except
 * late ones below level 6. MessengerConnection's handler callback runs one task for each message
 * it receives.
 */
package io.renbeza.client.meta.messaging

import android.os.Message
import io.renbeza.client.meta.logging.at
import io.renbeza.client.meta.logging.logLevelOf
import kotlin.text.padStart

/**
 * Implements () -> Unit so it can be handed to runGuarded as a block; it holds the connection and
 * the raw message for a single dispatch.
 */
class MessageDispatchTask(private val connection: MessengerConnection, private val message: Message) : () -> Unit {

    fun dispatch() {
        val received = connection.factory.fromMessage(message)
        val status = received.status
        var level = 5
        val broken: Boolean

        // Example: status 0b00100 is dropped after one level-6 line showing sc:00100, while status
        // 0b00010 is logged the same way and then processed with broken set.
        if (status != 0) {
            // status bit 0 or bit 2 means the message is dropped
            val isDropped = (status and 0b1) == 0b1 || (status and 0b100) == 0b100
            val key = if (isDropped) "__af13dd28ebae0c6672a0855faa3b44dd__" else "__d42c0957c53869011b2fe07fa04b5a53__"
            connection.log.logFormat(6, "__893e0d1bf4af2bf97350edbbe23a027c658489acac3b0d5abd73ef7d3fc78689__%s__ff6e60f19582b5666c8a0bfdfc720ad9__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    key, "sc:${Integer.toBinaryString(status).padStart(5, '0')}", message)
            if (isDropped) return
            broken = true
        } else {
            broken = false
        }

        // Receive times move only for messages that pass the status check, broken ones included.
        val now = System.currentTimeMillis()
        connection.lastReceived = now
        if (!received.isReply) {
            connection.lastReceivedRequest = now
        }
        val error = received.error
        val sequence = received.sequence

        // a non-zero time means this sequence was received before
        val (seenAt, seenError) = connection.inbox.mark(sequence, error)
        val duplicate = seenAt != 0L

        // && binds tighter, so level 6 means broken, or a repeated sequence that now carries an
        // error when the first copy was not recorded with one. A fresh error-free message takes
        // logLevelOf with default 3, and every other case stays at 5.
        if (broken || duplicate && seenError != true && error) {
            level = 6
        } else if (!duplicate && !error) {
            level = logLevelOf(received, 3)
        }

        // The reply address's own setting wins whenever it yields a value; only without one do
        // traceMessages or broken decide whether the raw Message is logged too.
        val includeRaw = received.replyAddress?.includeRaw ?: (connection.options.traceMessages || broken)

        if (received.isLate) {
            // found and value are checked separately, so a found entry without a callback falls
            // through like an unknown sequence.
            val pending = connection.sequenceTracker.take(received)
            val found = pending.found
            val timeout = pending.timeout
            val callback = pending.value
            if (found && callback != null) {
                connection.log.at(level) {
                    val type = received.replyAddress?.type ?: "__f36d9708457c993fed28d7c54830b7fe__"
                    when {
                        includeRaw && duplicate -> format("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__4daa15d978b9473562737060047904ae__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                                type, timeout, sequence, now - seenAt, connection.inbox, received, message)
                        includeRaw -> format("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__f5ae5c9c9f464afdd9420d5da50090b0__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                                type, timeout, received, message)
                        duplicate -> format("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__4daa15d978b9473562737060047904ae__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                                type, timeout, sequence, now - seenAt, connection.inbox, received)
                        else -> format("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__f5ae5c9c9f464afdd9420d5da50090b0__%s",
                                type, timeout, received)
                    }
                }
                // The callback gets the message instead of the receiver, and dispatch ends here.
                callback.invoke(connection, received, null)
                return
            }

            // A trivial late message without a callback drops to level 2 unless it is already at
            // 6.
            if (level != 6 && received.isTrivial) {
                level = 2
            }
            connection.log.at(level) {
                val type = received.replyAddress?.type ?: "__f36d9708457c993fed28d7c54830b7fe__"
                when {
                    includeRaw && duplicate -> format("__0de36140bfc37b39e5999bdafa5686ae__%s__6023faa170dda310f4d34ce56a0e9ce5__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            type, sequence, now - seenAt, connection.inbox, received, message, found)
                    includeRaw -> format("__0de36140bfc37b39e5999bdafa5686ae__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                            type, received, message, found)
                    duplicate -> format("__0de36140bfc37b39e5999bdafa5686ae__%s__6023faa170dda310f4d34ce56a0e9ce5__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            type, sequence, now - seenAt, connection.inbox, received)
                    else -> format("__0de36140bfc37b39e5999bdafa5686ae__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                            type, received)
                }
            }
            // Only a level-6 late message continues, logged again at the policy's failureLevel and
            // then passed to the receiver.
            if (level != 6) return
            level = connection.log.policy.failureLevel
        }

        connection.log.at(level) {
            when {
                includeRaw && duplicate -> format("__0070c88e8c80c69173722e3669652a6c__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        sequence, now - seenAt, connection.inbox, received, message)
                includeRaw -> format("__65d6aab098e68d9f6cbb8c3422002c78__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        received, message)
                duplicate -> format("__0070c88e8c80c69173722e3669652a6c__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        sequence, now - seenAt, connection.inbox, received)
                else -> format("__65d6aab098e68d9f6cbb8c3422002c78__%s", received)
            }
        }
        // The error argument is always null here; failures reach the receiver through
        // MessengerConnection.handleFailure instead.
        connection.receiver.invoke(connection, received, null)
    }

    override fun invoke() = dispatch()

}
