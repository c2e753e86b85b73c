package io.renbeza.client.meta.messaging

import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey
import io.renbeza.client.meta.bundle.Protocol

/**
 * One message between the client and the Renbeza app: its kind, sequence, protocol and data
 * bundles by key. A reply names the sequence it answers (inReplyTo). replyTo is the messenger a
 * reply to this message goes to: the sender's for a received message, the destination for a reply
 * made here. status holds the decoding problems of a received message (see MessageFactory).
 */
class MessengerMessage(
        val id: MessageId,
        val sequence: SequenceId?,
        val data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
        val protocol: Protocol,
        val tag: String? = null,
        val inReplyTo: SequenceId? = null,
        val error: Boolean = false,
        val status: Int = 0,
        val replyTo: Messenger? = null,
        val replyAddress: ReplyAddress? = null
) {

    /** A reply answers an earlier message, and is matched to it by the sequence tracker. */
    val isReply: Boolean get() = inReplyTo != null

    /** Arrives after the message it answers was sent: a reply. */
    val isLate: Boolean get() = isReply

    /** Carries no data. */
    val isTrivial: Boolean get() = data.isEmpty()

    operator fun get(key: BundleKey<PersistableBundle>): PersistableBundle? = data[key]

    override fun toString(): String =
            "$id$sequence" + (inReplyTo?.let { "->$it" } ?: "") + (if (error) "!" else "") +
                    (tag?.let { "[$it]" } ?: "") + data.keys + "@$protocol"
}

/**
 * How a message is named in the log: its source and type, and whether its raw Message is logged.
 */
class ReplyAddress(val source: String, val type: String, val includeRaw: Boolean? = null)
