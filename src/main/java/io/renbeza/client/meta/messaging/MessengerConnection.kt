/*
 * Owns one Messenger endpoint: a Handler on either a supplied Looper or a private daemon
 * HandlerThread receives incoming Messages and hands each to MessageDispatchTask. The send methods
 * turn MessengerMessages into Messages through the factory and deliver them to a remote Messenger.
 * Every send passes through sendMessage, which reports errors as a pair instead of throwing and
 * refuses all but the disconnect reply once the connection is busy. Shutdown is tracked in the
 * closeFlags bits under lock: handleFailure sets bit 1 and tears down the tracker, handler and
 * thread once. The thread's exit sets bit 2, and a refused enqueue sets bit 4 and runs
 * onDisconnect. The handler, messenger and binder are built lazily and first wait for the looper
 * to be attached.
 */
package io.renbeza.client.meta.messaging

import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import android.os.TransactionTooLargeException
import io.renbeza.client.meta.bundle.BundleKey
import io.renbeza.client.meta.bundle.Protocol
import io.renbeza.client.meta.ipc.describeMessage
import io.renbeza.client.meta.ipc.messageIdOf
import io.renbeza.client.meta.logging.Loggable
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.logging.at
import io.renbeza.client.meta.logging.logLevelOf
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.RecentKeys
import io.renbeza.client.meta.util.SetOnce
import io.renbeza.client.meta.util.isNullOrDummy
import io.renbeza.client.meta.util.postLogged
import io.renbeza.client.meta.util.postLoggedDelayed
import io.renbeza.client.meta.util.runGuarded
import io.renbeza.client.meta.util.toDebugString
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode
import kotlin.Pair
import kotlin.ranges.coerceAtLeast
import kotlin.text.padStart

/**
 * onDisconnect maps the id of a message the handler refused to an optional reply. receiver gets
 * incoming messages that no pending callback consumed, plus a null message with a
 * ConnectionException when the connection fails.
 */
class MessengerConnection(
        internal val factory: MessageFactory,
        private var onDisconnect: ((MessageId) -> MessengerMessage?)? = null,
        internal val receiver: (MessengerConnection, MessengerMessage?, Exception?) -> Unit
) : Named, Loggable {

    internal val options: MessengerOptions =
            factory.options

    internal val sequenceTracker: SequenceTracker =
            SequenceTracker(this)

    /**
     * Written by MessageDispatchTask for each accepted incoming message; lastReceivedRequest is
     * written only for non-replies.
     */
    var lastReceived: Long = 0
        internal set
    var lastReceivedRequest: Long = 0
        internal set
    /**
     * Set by sendMessage after replyTo.send returns; lastSentRequest is set only when the sent
     * message is not a reply.
     */
    var lastSent: Long = 0
        private set
    var lastSentRequest: Long = 0
        private set

    @Volatile
    internal var looper: Looper? =
            null

    override val name: String =
            factory.name

    override val log: Logger =
            options.log + "msg"

    private val closeReason = SetOnce<String>()
    /**
     * inbox and outbox remember recent sequence ids with the time they were marked, so dispatch
     * and sendMessage can spot repeats; closeReason keeps the first reason given to closeWith.
     */
    internal var inbox = RecentKeys<SequenceId>()
    private val outbox = RecentKeys<SequenceId>()

    /**
     * Bit set of close causes: 1 from handleFailure, 2 when the thread's loop ends, 4 from
     * handleDisconnect. It is written only in markClosed under lock, and any non-zero value makes
     * isBusy true.
     */
    internal var closeFlags: Int = 0

    private val looperLazy = lazy {
        // Spins without sleeping; the default synchronized lazy makes other first callers wait on
        // this one. A wait over 50 ms is logged at level 3, for example a looper that is attached
        // 80 ms after first use.
        val start = System.currentTimeMillis()
        // waits until the handler thread has prepared its looper
        while (null === looper) {
            // wait
        }
        val end = System.currentTimeMillis()
        val duration = end - start
        if (duration > 50) {
            log.at(3) {
                format("__92df020709e6f2c165f1fba9a3f40ba7__%d__7f7f04ea72e5178b38fc412de41496da66d729891b73b6a0917ff126db34b988__%s", duration, this@MessengerConnection)
            }
        }
        looper!!
    }

    private val handlerCallback = object : Handler.Callback {

        override fun toString(): String =
                name

        override fun handleMessage(msg: Message): Boolean {
            this@MessengerConnection.runGuarded(name = "msg", block = MessageDispatchTask(this@MessengerConnection, msg))
            // Returning true marks the message handled; while busy, false lets Handler also call
            // its own handleMessage, which BridgeHandler does not override.
            return !isBusy
        }

    }

    /**
     * Constructing BridgeHandler reads preparedLooper, so the first use of handler, messenger or binder
     * waits for the looper.
     */
    private val handlerLazy = lazy {
        BridgeHandler(this, log)
    }

    private val lock = Any()

    private val messengerLazy = lazy {
        // Wraps the handler, so messages sent to this Messenger's binder are queued on the
        // handler's looper and reach handlerCallback.
        Messenger(handler)
    }

    /**
     * Null when options supplied a usable looper; otherwise this is the daemon thread whose looper
     * the handler runs on.
     */
    private val thread: ThreadRun?

    init {
        // A looper that isNullOrDummy counts as absent, so a private thread is started. isDaemon
        // is set before start() because a started thread cannot change it.
        val looper = options.looper.takeUnless { it.isNullOrDummy }
        thread = if (looper == null) {
            ThreadRun().apply {
                isDaemon = true
                start()
            }
        } else {
            attachLooper(looper)
            null
        }
    }

    /**
     * Removes a Runnable returned by postDelayed or postTask if it has not run yet.
     */
    internal fun cancelTask(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    internal fun closeWith(reason: String) {
        closeReason.set(reason)
    }

    fun close(remote: Boolean = false, reason: () -> String): Boolean {
        // When closeWith already stored a reason, that reason wins and the failure is marked
        // remote whatever remote says; the reason lambda is then never called.
        val (message, isRemote) = closeReason.get()?.let { it to true } ?: (reason() to remote)
        // Returns false when bit 1 was already set, because handleFailure then does nothing.
        return handleFailure(ConnectionException(message, remote = isRemote))
    }

    // returns null when all the given flags were already set
    internal fun markClosed(close: Int): Int? {
        // Example: flags 0b001 with close 1 give null, and flags 0b100 with close 1 give 0b101.
        // close 0 never counts as already closed and returns the current flags, possibly 0.
        return synchronized(lock) {
            val alreadyClosed = closeFlags.let {
                when {
                    it == 0 -> false
                    close == 0 -> false
                    (it and close) == close -> true
                    else -> false
                }
            }
            closeFlags = closeFlags or close
            when {
                alreadyClosed -> null
                else -> closeFlags
            }
        }
    }

    internal fun cancelSequence(remote: Messenger, sequence: SequenceId): Boolean =
            sequenceTracker.cancel(remote, sequence)

    /**
     * Each of these getters can block on first access until the looper is attached.
     */
    val handler: BridgeHandler get() = handlerLazy.value

    internal val messenger: Messenger get() = messengerLazy.value

    internal val binder: IBinder get() = messenger.binder

    internal val preparedLooper: Looper get() = looperLazy.value

    private fun attachLooper(looper: Looper) {
        // Runs either in init or on the ThreadRun thread from onLooperPrepared; with traceMessages
        // on, the looper logs its dispatches through log.
        this.looper = looper
        if (options.traceMessages) {
            looper.setMessageLogging(log)
        }
    }

    val isIdle: Boolean
        get() = sequenceTracker.pending.isEmpty()

    private fun describeLooper(): String {
        // Identifies the looper by identity hash; calling it waits for the looper like the lazy
        // getters do.
        return "$name:l${System.identityHashCode(preparedLooper)}"
    }

    fun isSent(remote: Messenger, sequence: SequenceId): Boolean =
            sequenceTracker.find(remote, sequence).isActive

    fun sendRequest(message: MessengerMessage, remoteAddress: Messenger?): SequenceId {
        // The label for sendMessage is the reply address's source, or else one of two fixed labels
        // chosen by isLate.
        val messageSource = message.replyAddress?.source ?: if (message.isLate) {
            "__f36d9708457c993fed28d7c54830b7fe__"
        } else {
            "__3362caa01862be8c66bb8c02edf6626d__"
        }
        return sendMessage(message, remoteAddress, messageSource).orThrow()
    }

    fun ping(): Boolean {
        // Pings this connection's own binder, not the remote one.
        return messenger.binder.pingBinder()
    }

    internal val isConnected: Boolean
        get() = binder.isBinderAlive && handler.isUsable()

    private fun handleDisconnect(id: MessageId, remoteAddress: Messenger?) {
        // Bit 4 makes isBusy true, and only the reply below still passes sendMessage, through its
        // matching type label. onDisconnect is cleared only after a call that does not throw, so a
        // throwing callback stays set for the next refusal. sendMessage's failures come back in
        // its pair, which is discarded here.
        markClosed(4)
        try {
            onDisconnect?.invoke(id)?.let { reply ->
                sendMessage(reply, remoteAddress, "__bd16035a64b7adb961e0d7efe16a9604__")
            }
            onDisconnect = null
        } catch (e: Exception) {
            log.logWithCause(6, e, "__1b8d7bd38f9139b35e00de549fb0e643dfdc98e2a403757001aca391fd3b63386fc7b17f779dfacaeb60ecfb5d5b3ffd__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    id, "__bd16035a64b7adb961e0d7efe16a9604__", remoteAddress ?: "?", this)
        }
    }

    internal fun handleFailure(exception: Exception, remote: Boolean = false): Boolean {
        // Send failures keep their own remote flag; any other exception takes the remote argument.
        val error = when (exception) {
            is ConnectionException -> exception
            is SendException -> ConnectionException(exception.message, exception, exception.isRemote)
            else -> ConnectionException(exception.message, exception, remote)
        }
        // markClosed runs under lock and bit 1 stays set, so only the first caller gets past here;
        // later ones return false without teardown.
        markClosed(1) ?: return false
        // Pending sequences fail with error first. The receiver then hears of it with a null
        // message, and finally the handler drops queued work and the private looper quits.
        sequenceTracker.clear(error)
        receiver.invoke(this, null, error)
        handler.close(error)
        thread?.close(error)
        if (options.traceMessages) {
            looper?.setMessageLogging(null)
        }
        log.at(4) {
            formatError(error, "__eef8759d8ab31c86dc0eda61f94059e7fc92a43eaa0823c678516a7dec00756d__%s__1b98ce22e8b882a24b047a8c7358d911__%s", exception.message, this@MessengerConnection)
        }
        return true
    }

    /**
     * The listener is registered only after a successful send. A failed send calls onReply at once
     * with the error and returns null. The log label carries the reply type and failTimeout.
     */
    fun sendWithTimeout(
            message: MessengerMessage,
            remoteAddress: Messenger?,
            failTimeout: Long = options.syncConnectionTimeout,
            onReply: (MessengerConnection, MessengerMessage?, Exception?) -> Unit
    ): SequenceId? = runGuarded(name = "msg") {
        val replyType = message.replyAddress?.type ?: "__f36d9708457c993fed28d7c54830b7fe__"
        val type = "__97355ddc48b446b602bc5ccb6cccc5b5__ $replyType < $failTimeout"
        sendMessage(message, remoteAddress, type).let { (id, error) ->
            if (id != null) {
                sequenceTracker.listen(remoteAddress, message, failTimeout, onReply)
                id
            } else {
                onReply(this, null, error)
                null
            }
        }
    }

    fun sendWithReply(
            id: MessageId,
            data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
            remoteAddress: Messenger?,
            protocol: Protocol = factory.defaultProtocol,
            replyTimeout: Long = options.syncConnectionTimeout,
            tag: String? = null,
            onReply: (MessengerConnection, MessengerMessage?, Exception?) -> Unit
    ): SequenceId? = sendWithTimeout(factory.create(id, data, protocol, tag), remoteAddress, replyTimeout, onReply)

    fun sendData(
            id: MessageId,
            data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
            remoteAddress: Messenger?,
            protocol: Protocol = factory.defaultProtocol,
            tag: String? = null
    ): SequenceId = sendRequest(factory.create(id, data, protocol, tag), remoteAddress)

    /**
     * The reply goes to the Messenger named in the original's replyTo, using the original's
     * protocol unless another is given.
     */
    fun replyWithData(
            message: MessengerMessage,
            data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
            protocol: Protocol? = null
    ): SequenceId = sendMessage(
            factory.createReply(message, data, protocol ?: message.protocol),
            message.replyTo,
            "__0a2e96889ab129d8e7e28ed28216add6__ $message"
    ).orThrow()

    fun sendReply(reply: MessengerMessage): SequenceId =
            sendMessage(reply, reply.replyTo, "__f36d9708457c993fed28d7c54830b7fe__").orThrow()

    /**
     * sendMessage always fills exactly one side of its pair, so a returned id is non-null and any
     * failure is thrown as SendException.
     */
    fun sendOrThrow(message: MessengerMessage, remoteAddress: Messenger?): SequenceId? {
        val (id, error) = sendMessage(message, remoteAddress, message.replyAddress?.type ?: if (message.isLate) {
            "__f36d9708457c993fed28d7c54830b7fe__"
        } else {
            "__3362caa01862be8c66bb8c02edf6626d__"
        })
        if (error != null) {
            throw error
        }
        return id
    }

    override fun toString(): String {
        // A set closeReason replaces the handler's own close message in the description. Flags
        // print with at least three binary digits, for example 5 gives c:101 and 9 gives c:1001.
        val closeError = closeReason.get()
        val connected = isConnected
        val bridgeHandler = handler.describe(closeError == null)
        val flags = closeFlags
        val closeInfo: Any? =
                if (flags == 0) null
                else "c:${Integer.toBinaryString(flags).padStart(3, '0')}"
        return toDebugString(arrayOf(connected, closeError, bridgeHandler, closeInfo), isBusy || closeReason.isSet)
    }

    val isBusy: Boolean
        get() = synchronized(lock) {
            closeFlags != 0 || !isConnected
        }

    private fun sendMessage(message: MessengerMessage, replyTo: Messenger?, type: String): Pair<SequenceId?, SendException?> {
        // Every outcome ends up in result as either a SequenceId or a SendException, so failures
        // are logged once below and returned rather than thrown.
        val result: Any = try {

            when {
                // The reply sent by handleDisconnect is the only send allowed after the connection
                // becomes busy.
                isBusy && type != "__bd16035a64b7adb961e0d7efe16a9604__" ->
                    SendException(message, "__00f18ff786ec2b604e710efdfc788d04__")
                else -> {
                    val id = message.sequence

                    // a non-zero time means this sequence was sent before
                    val (sentAt) = outbox.mark(id)
                    // With crashOnErrors on, a repeated sequence fails the send, because the catch
                    // below turns the thrown SendException into the result. Otherwise it is logged
                    // at level 5 and sent again.
                    if (sentAt != 0L) {
                        val text = "__2f0d5ad108908d456ef685a7957178af34661e21ac7b42f61904e37e0561b80473dd01610992511f5a814535bb2596c0__: $id"
                        val exception = SendException(message, text, remote = false)
                        if (options.crashOnErrors) {
                            throw exception
                        }
                        log.at(5) {
                            formatError(exception, "__949fbae1909e5fb64cab1757ac2dedde__%s__6023faa170dda310f4d34ce56a0e9ce5__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                                    type, id, System.currentTimeMillis() - sentAt, outbox, message)
                        }
                    }

                    when (replyTo) {

                        null -> SendException(message, "__3224cb76e9129390863b35d533cc468a__")

                        else -> {
                            // The factory receives this connection's messenger along with the
                            // message.
                            val data = factory.toMessage(message, messenger)
                            log.at(logLevelOf(message, 2)) {
                                when {
                                    options.traceMessages -> format("__949fbae1909e5fb64cab1757ac2dedde__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s", type, message, data)
                                    else -> format("__949fbae1909e5fb64cab1757ac2dedde__%s__8aa66d15da883ea3d1cdb08189e64d68__%s", type, message)
                                }
                            }
                            replyTo.send(data)
                            // Timestamps move only after send returns; a throwing send leaves them
                            // unchanged and ends in one of the catches.
                            val time = System.currentTimeMillis()
                            lastSent = time
                            if (!message.isReply) {
                                lastSentRequest = time
                            }

                            // A message without a sequence is still delivered but reported as a
                            // failed send.
                            id ?: SendException(message, "__3224cb76e9129390863b35d533cc468a__")
                        }
                    }
                }
            }
        } catch (e: DeadObjectException) {
            // A dead remote is flagged remote and an oversized transaction local; any other
            // exception uses SendException's default.
            SendException(message, "__a5248f60ad628c3ad158f4ea24ec5040__", e, true)
        } catch (e: SendException) {
            e
        } catch (e: TransactionTooLargeException) {
            SendException(message, "__2f0d5ad108908d456ef685a7957178af7729f409bfdbb430a354b5598b86ff78abcaa6b1655e32c62ac3b43e23850723__", e, false)
        } catch (e: Exception) {
            SendException(message, "__1544936e05c5321a5690db2427065720__", e)
        }
        return when (result) {
            is SendException -> {
                log.logWithCause(6, result, "__949fbae1909e5fb64cab1757ac2dedde__%s__7cde2062f7cac510f6e00b75e22ab3c4__%s", type, message)
                null to result
            }
            else -> result as SequenceId to null
        }
    }

    val lastActivity: Long
        get() = lastReceived.coerceAtLeast(lastSent)

    val lastRequestActivity: Long
        get() = lastReceivedRequest.coerceAtLeast(lastSentRequest)

    fun countPending(remote: Messenger) = sequenceTracker.count(remote)

    fun countPending(remote: Messenger, tag: String) = sequenceTracker.countTagged(remote, tag)

    internal fun postDelayed(delay: Long = 0, name: String? = null, block: () -> Unit): Runnable =
            handler.postLoggedDelayed(delay, log, name, block = block)

    internal fun postTask(name: String? = null, block: () -> Unit): Runnable =
            handler.postLogged(log, name, block)

    /**
     * Named after the connection and started from init; onLooperPrepared runs on this thread
     * before its loop starts.
     */
    inner class ThreadRun : HandlerThread(this@MessengerConnection.name), Disposable {

        @Volatile
        var closeMessage: String? = null

        override fun onLooperPrepared() {
            // Inside this inner class, looper is HandlerThread's own looper, not the connection's
            // field.
            attachLooper(looper)
        }

        fun close(reason: ConnectionException) {
            // Only the first call records the message and quits; quitSafely still runs the
            // messages that are already due.
            if (closeMessage == null) {
                closeMessage = reason.message
                looper.quitSafely()
            }
        }

        override val disposed: Boolean
            get() = closeMessage != null || !isAlive || threadId == -1

        override fun run() {
            this@MessengerConnection.runGuarded(name = "msg") {
                // super.run() returns only after the looper quits. If the connection is not yet
                // busy at that point, the exit is logged at 6. Bit 2 is then set, which makes
                // isBusy true.
                super.run()
                val level = when {
                    isBusy -> 2
                    else -> 6
                }
                log.at(level) {
                    format("__ca9d40829e2f201e40fd30301651b8618fd0ad39f1ffe58035f8b185bcdcfd27__%s__1b98ce22e8b882a24b047a8c7358d911__%s", this@ThreadRun, this@MessengerConnection)
                }
                markClosed(2)
            }
        }

        override fun toString(): String {
            val threadName = name
            return toDebugString(arrayOf(describeLooper(), threadName.takeUnless { it == this@MessengerConnection.name }, closeMessage))
        }
    }

    /**
     * Keeps the connection behind a WeakReference, so bridge() may return null and every use here
     * handles that case.
     */
    class BridgeHandler(bridge: MessengerConnection, val log: Logger) : Handler(bridge.preparedLooper, bridge.handlerCallback), Named, Disposable {

        @Volatile
        var closeMessage: String? = null

        /**
         * Computed once on first read without locking; falls back to mbh when the connection is
         * gone.
         */
        override val name: String by lazy(LazyThreadSafetyMode.NONE) {
            bridge()?.let {
                "${it.describeLooper()}:b${System.identityHashCode(it.binder)}"
            } ?: "mbh"
        }

        private val bridgeRef = WeakReference(bridge)

        fun bridge(): MessengerConnection? = bridgeRef.get()

        fun isUsable(): Boolean {
            // Usable only while the connection is still referenced, this handler is not closed,
            // and the connection has either no private thread or one that is not disposed.
            val bridge = bridge()
            if (bridge != null && closeMessage == null) {
                val thread = bridge.thread
                if (thread == null || !thread.disposed) {
                    return true
                }
            }
            return false
        }

        fun close(error: Exception) {
            // Only the first call records the message; it removes every pending callback and
            // message, since a null token matches all of them.
            if (closeMessage == null) {
                closeMessage = error.message
                removeCallbacksAndMessages(null)
            }
        }

        fun describe(withReason: Boolean): String {
            // Example: a closed handler named n with message x gives !n (x) when withReason is
            // true, and !n otherwise.
            return (if (disposed) "!$name" else name).let {
                if (withReason && closeMessage != null) {
                    "$it ($closeMessage)"
                } else {
                    it
                }
            }
        }

        override val disposed: Boolean
            get() = closeMessage != null

        override fun toString(): String {
            return describe(withReason = false)
        }

        /**
         * Handler's send and post paths end here; false from super means the queue refused the
         * message, usually because its looper is quitting.
         */
        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            // id and replyTo are read before enqueuing, so the failure path never reads the
            // message after handing it to the queue.
            val id = messageIdOf(msg)
            val reply = msg.replyTo
            return if (!super.sendMessageAtTime(msg, uptimeMillis)) {
                val bridge = bridge()
                val reason = closeMessage
                val threadInfo: Any = bridge?.thread ?: bridge?.describeLooper() ?: "?"
                val bridgeInfo = bridge?.toString() ?: "no bridge"
                // The first refusal without a close message is logged at 6 and closes the handler;
                // later refusals are logged at 5 with the stored reason.
                if (reason == null) {
                    val error = IllegalStateException("__84f90471f8320d8aa5dc033f8c1f1d16f43d576b118fef034219777d4ee8053d__: $threadInfo - $bridgeInfo")
                    log.logWithCause(6, error, "__1b8d7bd38f9139b35e00de549fb0e643dfdc98e2a403757001aca391fd3b63386fc7b17f779dfacaeb60ecfb5d5b3ffd__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            id, describeMessage(msg), threadInfo, "$bridgeInfo: ${error.message}")
                    close(error)
                } else {
                    log.logFormat(5, "__1b8d7bd38f9139b35e00de549fb0e643dfdc98e2a403757001aca391fd3b63386fc7b17f779dfacaeb60ecfb5d5b3ffd__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            id, describeMessage(msg), threadInfo, "$bridgeInfo: $reason")
                }
                // The refused message's id and reply target go to handleDisconnect, so
                // onDisconnect can answer a message that was never delivered.
                bridge?.handleDisconnect(id, reply)
                false
            } else {
                true
            }
        }

    }

}
