package io.renbeza.client.meta.messaging

/**
 * The kind of a message, carried as the Message's what. The kinds the client and the Renbeza app
 * exchange are named here; any other what is unknown.
 */
class MessageId private constructor(val what: Int, val name: String) {

    override fun equals(other: Any?): Boolean = other is MessageId && other.what == what

    override fun hashCode(): Int = what

    override fun toString(): String = name

    companion object {
        private val known = LinkedHashMap<Int, MessageId>()

        private fun known(what: Int, name: String) = MessageId(what, name).also { known[what] = it }

        /** The client asks for the app's capabilities. */
        @JvmField val CAPABILITIES = known(1, "capabilities")
        /** The client submits an action; the reply carries the request id. */
        @JvmField val SUBMIT = known(2, "submit")
        /** The app reports a processing update of a request. */
        @JvmField val PROCESSING = known(3, "processing")
        /** The app read the card of a request. */
        @JvmField val CARD_DATA = known(4, "cardData")
        /** The app hands over a loyalty token and waits for the amount in the reply. */
        @JvmField val AMOUNT = known(5, "amount")
        /** The app's result of a request. */
        @JvmField val RESULT = known(6, "result")
        /** The app's failure of a request. */
        @JvmField val FAILURE = known(7, "failure")

        /** The id of that what; one not named here is unknown. */
        @JvmStatic
        fun of(what: Int): MessageId = known[what] ?: MessageId(what, "unknown$what")

        @JvmStatic
        fun isKnown(id: MessageId): Boolean = known.containsKey(id.what)
    }
}

/**
 * The number a connection gives each message it sends, carried as the Message's arg1; a reply
 * names the sequence it answers.
 */
data class SequenceId(val value: Int) {
    override fun toString(): String = "#$value"
}
