package io.renbeza.client.meta.messaging

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey
import io.renbeza.client.meta.bundle.Protocol
import java.util.concurrent.atomic.AtomicInteger

/**
 * Makes the messages of one connection, numbering them, and turns them into Android Messages and
 * back. On the wire: what is the kind, arg1 the sequence, replyTo the sender's messenger, and the
 * data bundle holds the protocol, the sequence answered, the error flag, the tag and each data
 * bundle under its key.
 */
class MessageFactory @JvmOverloads constructor(
        val name: String,
        val options: MessengerOptions,
        val defaultProtocol: Protocol = Protocol(4)
) {

    private val sequences = AtomicInteger()

    private fun next() = SequenceId(sequences.incrementAndGet())

    @JvmOverloads
    fun create(id: MessageId, data: Map<BundleKey<PersistableBundle>, PersistableBundle>, protocol: Protocol = defaultProtocol,
               tag: String? = null, error: Boolean = false): MessengerMessage =
            MessengerMessage(id, next(), data, protocol, tag, error = error)

    /** A reply to the message, going to its sender and naming its sequence. */
    @JvmOverloads
    fun createReply(message: MessengerMessage, data: Map<BundleKey<PersistableBundle>, PersistableBundle>, protocol: Protocol = message.protocol,
                    error: Boolean = false): MessengerMessage =
            MessengerMessage(message.id, next(), data, protocol, message.tag, message.sequence, error, replyTo = message.replyTo)

    fun toMessage(message: MessengerMessage, messenger: Messenger): Message {
        val data = Bundle()
        data.putInt(PROTOCOL, message.protocol.version)
        message.inReplyTo?.let { data.putInt(IN_REPLY_TO, it.value) }
        data.putBoolean(ERROR, message.error)
        message.tag?.let { data.putString(TAG, it) }
        message.data.forEach { (key, value) -> data.putParcelable(key.key, value) }
        return Message.obtain(null, message.id.what, message.sequence?.value ?: 0, 0).also {
            it.replyTo = messenger
            it.data = data
        }
    }

    /**
     * The message received. Its status bits: 1 no data (dropped), 2 a protocol newer than this
     * side's, 4 an unknown kind (dropped), 8 no sequence.
     */
    fun fromMessage(message: Message): MessengerMessage {
        val id = MessageId.of(message.what)
        val data = message.peekData()
        var status = 0
        if (data == null) status = status or STATUS_NO_DATA
        if (!MessageId.isKnown(id)) status = status or STATUS_UNKNOWN
        if (message.arg1 == 0) status = status or STATUS_NO_SEQUENCE
        val protocol = Protocol(data?.getInt(PROTOCOL, defaultProtocol.version) ?: defaultProtocol.version)
        if (protocol > defaultProtocol) status = status or STATUS_PROTOCOL
        val bundles = LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle>()
        data?.keySet()?.filter { it !in HEADER }?.sorted()?.forEach { key ->
            @Suppress("DEPRECATION")
            (data.getParcelable<PersistableBundle>(key))?.let { bundles[BundleKey(key, PersistableBundle::class.java)] = it }
        }
        return MessengerMessage(
                id,
                message.arg1.takeIf { it != 0 }?.let { SequenceId(it) },
                bundles,
                protocol,
                data?.getString(TAG),
                data?.takeIf { it.containsKey(IN_REPLY_TO) }?.let { SequenceId(it.getInt(IN_REPLY_TO)) },
                data?.getBoolean(ERROR) ?: false,
                status,
                message.replyTo)
    }

    companion object {
        const val STATUS_NO_DATA = 0b1
        const val STATUS_PROTOCOL = 0b10
        const val STATUS_UNKNOWN = 0b100
        const val STATUS_NO_SEQUENCE = 0b1000

        private const val PROTOCOL = "~p"
        private const val IN_REPLY_TO = "~r"
        private const val ERROR = "~e"
        private const val TAG = "~t"
        private val HEADER = setOf(PROTOCOL, IN_REPLY_TO, ERROR, TAG)
    }
}
