package io.renbeza.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.bundle.BundleKey
import io.renbeza.client.meta.logging.Loggable
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.mapper.CONNECTION_CLOSED
import io.renbeza.client.meta.mapper.NOT_CONNECTED
import io.renbeza.client.meta.mapper.READ_FAILED
import io.renbeza.client.meta.mapper.REPLY_TIMEOUT
import io.renbeza.client.meta.mapper.actionBundle
import io.renbeza.client.meta.mapper.bundleOf
import io.renbeza.client.meta.mapper.kindOf
import io.renbeza.client.meta.mapper.moneyBundle
import io.renbeza.client.meta.mapper.parseCapabilities
import io.renbeza.client.meta.mapper.parseCardData
import io.renbeza.client.meta.mapper.parseFailure
import io.renbeza.client.meta.mapper.parseLoyaltyToken
import io.renbeza.client.meta.mapper.parseTransaction
import io.renbeza.client.meta.messaging.ConnectionException
import io.renbeza.client.meta.messaging.MessageFactory
import io.renbeza.client.meta.messaging.MessageId
import io.renbeza.client.meta.messaging.MessengerConnection
import io.renbeza.client.meta.messaging.MessengerMessage
import io.renbeza.client.meta.messaging.MessengerOptions
import io.renbeza.client.meta.wire.keys.action.ActionKeys
import io.renbeza.client.meta.wire.keys.action.MessageKeys
import io.renbeza.client.meta.wire.keys.action.RequestKeys
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs the requests of its owner against the Renbeza app and tells who it is by its descriptor.
 *
 * connect binds the app's service; submit sends an action and gives its Request once the app has
 * given it an id (null, after onFailure with no request, when it could not). The app's messages
 * about a request then reach the action on the connection's thread: processing updates, the card
 * data, for loyalty the token (the amount answered goes back to the app), and at last onSuccess or
 * onFailure. Closing fails the requests still open. Waits are bounded by the options'
 * syncConnectionTimeout.
 */
open class Manager<C>(val owner: C, val descriptor: Capabilities.Descriptor) : Loggable {

    /** How the connection runs; set before connect (e.g. a shorter timeout). */
    var options: MessengerOptions = MessengerOptions()

    override val log: Logger get() = options.log + "manager"

    /** The Renbeza app's capabilities, once asked. */
    @Volatile
    var capabilities: Capabilities? = null
        private set

    @Volatile
    private var connection: MessengerConnection? = null

    @Volatile
    private var remote: Messenger? = null

    private var context: Context? = null

    private val requests = ConcurrentHashMap<String, Request>()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            remote = Messenger(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            remote = null
            connection?.close(remote = true) { "Renbeza app disconnected: $name" }
        }
    }

    /**
     * Binds the Renbeza app's service; the connection is up once the binding is delivered (on the
     * main looper). False when the app cannot be bound.
     */
    @JvmOverloads
    fun connect(context: Context, target: RenbezaTargetApp = RenbezaTargetApp.RENBEZA): Boolean {
        close()
        val factory = MessageFactory("renbeza-client", options)
        connection = MessengerConnection(factory, null, ::receive)
        this.context = context
        val bound = context.bindService(Intent().setClassName(target.packageName, target.target), serviceConnection, Context.BIND_AUTO_CREATE)
        if (!bound) log.log(6, "Cannot bind %s", target)
        return bound
    }

    val isConnected: Boolean get() = remote != null && connection?.isBusy == false

    /** Unbinds the app; the requests still open fail. */
    fun close() {
        context?.let { runCatching { it.unbindService(serviceConnection) } }
        context = null
        remote = null
        connection?.close { "Closed by the client" }
        connection = null
    }

    /** Submits the action: its Request, or null after onFailure(this, null, failure). */
    fun <T> submit(action: Action<T>): Request? = submit(action, kindOf(action))

    /** Reverses the transaction of that id; the reversal's transaction goes to the action. */
    fun reverse(transactionId: String, action: Action<Transaction>): Request? =
            submit(action, "reversal", ActionKeys.transactionId to transactionId)

    /** Looks up the transaction of the request of that id; it goes to the action. */
    fun lookup(requestId: String, action: Action<Transaction>): Request? =
            submit(action, "lookup", ActionKeys.lookupId to requestId)

    private fun <T> submit(action: Action<T>, kind: String, vararg extra: Pair<BundleKey<*>, Any?>): Request? {
        return try {
            val capabilities = capabilities ?: call(MessageId.CAPABILITIES, actionBundle("capabilities", action, descriptor)).let {
                parseCapabilities(it.body, it.protocol, log).also { c -> capabilities = c }
            }
            var request: Request? = null
            call(MessageId.SUBMIT, actionBundle(kind, action, descriptor, *extra)) { reply ->
                // registered on the connection's thread, before the app's next message about it
                request = Request(reply.body.getString(RequestKeys.requestId.key)!!, action).also {
                    it.capabilities = capabilities
                    requests[it.id] = it
                }
            }
            request
        } catch (e: Exception) {
            action.onFailure(this, null, failureOf(e))
            null
        }
    }

    /**
     * Sends the message and waits for the reply; an error reply, a timeout or a failed send is
     * thrown. onReply runs on the connection's thread.
     */
    private fun call(id: MessageId, body: PersistableBundle, onReply: (MessengerMessage) -> Unit = {}): MessengerMessage {
        val connection = connection
        val remote = remote
        if (connection == null || remote == null) throw FailureException(Failure(NOT_CONNECTED, "Not connected to the Renbeza app", Tier.LOCAL), null)
        val done = CountDownLatch(1)
        var reply: MessengerMessage? = null
        var error: Exception? = null
        val timeout = options.syncConnectionTimeout
        // sent from the connection's thread, so that the reply is handled after its wait is registered
        connection.postTask("send $id") {
            connection.sendWithReply(id, mapOf(MessageKeys.body to body), remote, replyTimeout = timeout) { _, message, e ->
                try {
                    if (message != null && !message.error) onReply(message)
                    reply = message
                    error = e
                } catch (t: Exception) {
                    error = t
                }
                done.countDown()
            }
        }
        if (!done.await(timeout + 1000, TimeUnit.MILLISECONDS)) throw TimeoutException("No reply to $id")
        error?.let { throw it }
        val message = reply!!
        if (message.error) throw FailureException(parseFailure(message.body, message.protocol), null)
        return message
    }

    private val MessengerMessage.body: PersistableBundle get() = this[MessageKeys.body] ?: PersistableBundle()

    private fun receive(connection: MessengerConnection, message: MessengerMessage?, error: Exception?) {
        if (message == null) {
            // the connection closed: every open request fails
            val failure = failureOf(error ?: ConnectionException("Closed"))
            for (id in requests.keys.toList()) requests.remove(id)?.let { finish(it, null, failure) }
            return
        }
        val body = message.body
        val request = body.getString(RequestKeys.requestId.key)?.let { requests[it] }
        if (request == null) {
            log.log(5, "Message for no open request: %s", message)
            return
        }
        val action = request.action
        // what the app sent, read first: a message the client cannot read ends its request
        val read: Runnable = try {
            when (message.id) {
                MessageId.PROCESSING -> {
                    val update = body.getString(RequestKeys.update.key) ?: ""
                    val state = Request.State.values().firstOrNull { it.name == update }
                    Runnable {
                        state?.let { request.state = it }
                        (action as? PaymentTransaction)?.onProcessing(request, update)
                        request.lastUpdate = System.currentTimeMillis()
                    }
                }
                MessageId.CARD_DATA -> {
                    val type = TransactionType.valueOf(body.getString(RequestKeys.type.key)!!)
                    val cardData = parseCardData(body, request.capabilities, message.protocol, log)
                    Runnable {
                        update(request)
                        when (action) {
                            is PaymentTransaction -> action.onCardData(request, type, cardData)
                            is RefundTransaction -> action.onCardData(request, type, cardData)
                        }
                    }
                }
                MessageId.AMOUNT -> {
                    val token = parseLoyaltyToken(body, request.capabilities, message.protocol, log)
                    val loyalty = action as LoyaltyTransaction
                    Runnable {
                        update(request)
                        loyalty.onAmount(request, token, Action.Callback<Amount> { _, amount ->
                            connection.replyWithData(message, mapOf(MessageKeys.body to
                                    bundleOf(RequestKeys.requestId to request.id, ActionKeys.amount to moneyBundle(amount))))
                        })
                    }
                }
                MessageId.RESULT -> {
                    val result: Any = if (action is GetCapabilities || action is LoginRenbeza || action is ConfigureRenbeza)
                        parseCapabilities(body, message.protocol, log).also { capabilities = it }
                    else parseTransaction(body, request.capabilities, message.protocol, log)
                    Runnable { if (requests.remove(request.id) != null) finish(request, result, null) }
                }
                MessageId.FAILURE -> {
                    val failure = parseFailure(body, message.protocol)
                    Runnable { if (requests.remove(request.id) != null) finish(request, null, failure) }
                }
                else -> {
                    Runnable { log.log(5, "Unexpected message for %s: %s", request, message) }
                }
            }
        } catch (e: Exception) {
            Runnable { if (requests.remove(request.id) != null) finish(request, null, Failure(READ_FAILED, "Cannot read ${message.id}: ${e.message}", Tier.LOCAL, cause = e)) }
        }
        read.run()
    }

    private fun update(request: Request) {
        request.state = Request.State.PROCESSING
        request.lastUpdate = System.currentTimeMillis()
    }

    private fun finish(request: Request, result: Any?, failure: Failure?) {
        request.lastUpdate = System.currentTimeMillis()
        @Suppress("UNCHECKED_CAST")
        val action = request.action as Action<Any?>
        try {
            if (failure == null) {
                request.state = Request.State.COMPLETED
                action.onSuccess(request, result)
            } else {
                request.state = Request.State.FAILED
                action.onFailure(this, request, failure)
            }
        } finally {
            request.finished.countDown()
        }
    }

    override fun toString(): String = "Manager($descriptor)"

    companion object {
        /**
         * The failure of the client's side: the app's failure it stands for, else not connected or
         * not sent (100), no reply in time (110), the connection closed (120), an answer the
         * client cannot read (500).
         */
        internal fun failureOf(e: Throwable): Failure = when (e) {
            is FailureException -> e.failure
            is TimeoutException -> Failure(REPLY_TIMEOUT, e.message, Tier.LOCAL, cause = e)
            is ConnectionException -> Failure(CONNECTION_CLOSED, e.message, Tier.LOCAL, cause = e)
            is io.renbeza.client.meta.messaging.SendException -> Failure(NOT_CONNECTED, e.message, Tier.LOCAL, cause = e)
            else -> Failure(READ_FAILED, e.message, Tier.LOCAL, cause = e)
        }
    }
}
