/*
 * Wraps a messaging client and its single active session for a Flutter plugin. It turns native
 * session callbacks into integer connection states, raw message bytes and session-arrival signals
 * on three event channel sinks. Callers call initialize with a serial number first, then
 * connectWithAddress or the host connect. The client reports each session through ClientListener
 * into handleNewSession, which installs message and state listeners on it. The mutable fields are
 * guarded by stateLock, and client and session generation counters let callbacks from replaced
 * clients or sessions be recognized and dropped. A storm guard can block connects for a cooldown.
 */
package com.om.scn.mkv2.om_scn_mokv2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.norsarel.orderman.communicationservices.CommSession
import com.norsarel.orderman.communicationservices.MessagingClient
import io.flutter.plugin.common.EventChannel

/**
 * Holds at most one MessagingClient and one CommSession at a time. Public methods take stateLock,
 * and helpers whose names end in Locked expect the caller to hold it.
 */
class MessagingService(private val context: Context) {

    /**
     * The Int value is what the connection sink receives, so the Dart side sees 0 to 4 rather than
     * enum names.
     */
    enum class ConnectionState(val value: Int) {
        NONE(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTED(3),
        ERROR(4)
    }

    companion object {
        private const val SERVICE_ID_HEADER = "MOBKA"
        private const val TAG = "MessagingService"

        /**
         * Maps native session states onto three outcomes. None becomes NONE, and WiFi, Ethernet
         * and OSR become CONNECTED. Any other native value becomes DISCONNECTED, which then marks
         * the client for recreation in the state listener.
         */
        internal fun mapNativeConnectionState(state: CommSession.ConnectionState): ConnectionState {
            return when (state) {
                CommSession.ConnectionState.None -> ConnectionState.NONE
                CommSession.ConnectionState.WiFi,
                CommSession.ConnectionState.Ethernet,
                CommSession.ConnectionState.OSR -> ConnectionState.CONNECTED
                else -> ConnectionState.DISCONNECTED
            }
        }
    }

    /**
     * Single monitor for the fields below, including those read inside native callbacks. Sink
     * calls are posted to mainHandler rather than made inline, except where setSessionEventSink
     * and setConnectionEventSink call the sink directly.
     */
    private val stateLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Empty until initialize runs, and createFreshClientLocked refuses to build a client while it
     * is empty.
     */
    private var serviceId: String = ""
    private var messagingClient: MessagingClient? = null
    private var clientListener: ClientListener? = null
    private var commSession: CommSession? = null
    private var messageListener: CommSession.MessageListener? = null
    private var connectionStateListener: CommSession.ConnectionStateListener? = null
    /**
     * Bumped on every client close and again on every creation, so replacing a client moves it by
     * two. ClientListener captures the value at creation, and handleNewSession compares against it
     * to reject callbacks from earlier clients.
     */
    private var clientGeneration: Long = 0
    /**
     * Bumped on every detach and again when a new session is accepted, and listeners capture the
     * accepted value. For example, 3 becomes 4 on detach and 5 on acceptance, so listeners holding
     * 3 are stale.
     */
    private var sessionGeneration: Long = 0
    /**
     * Starts true so the first connect builds a client. It is set again after closes, failed
     * connects, null sessions and DISCONNECTED or ERROR states. It is cleared when a client is
     * built or a session is accepted.
     */
    private var clientNeedsRecreation = true

    /**
     * recordSession returns a decision only when a new session should trip the circuit. reset is
     * called on disconnect and dispose.
     */
    private val reconnectStormGuard = ReconnectStormGuard()
    private var connectionState: ConnectionState = ConnectionState.NONE
    /**
     * Elapsed-realtime deadline before which both connect methods throw. disconnect and dispose
     * set it back to 0, which lifts any block.
     */
    private var connectBlockedUntilMs: Long = 0
    /**
     * Only used in log output to number connect attempts.
     */
    private var connectAttempt: Int = 0

    // Last endpoint requested via connectWithAddress; cleared for host connects.
    private var currentIp: String? = null
    private var currentPort: Int? = null

    /**
     * Flutter sinks set by the plugin. While one is null, the events for it are dropped.
     */
    private var messageEventSink: EventChannel.EventSink? = null
    private var sessionEventSink: EventChannel.EventSink? = null
    private var connectionEventSink: EventChannel.EventSink? = null

    /**
     * Reuses the existing client only when the serial gives the same service ID and the client is
     * not marked for recreation. Otherwise it builds a new client and resets the state to NONE. A
     * repeat call with the same serial is only logged.
     */
    fun initialize(serialNumber: String) {
        synchronized(stateLock) {
            // For example, serial "123" gives the service ID "MOBKA123".
            val nextServiceId = SERVICE_ID_HEADER + serialNumber
            val clientMatches = serviceId == nextServiceId
            val hasUsableClient = messagingClient != null && !clientNeedsRecreation

            if (!clientMatches || !hasUsableClient) {
                serviceId = nextServiceId
                createFreshClientLocked("initialize")
                updateConnectionStateLocked(ConnectionState.NONE, "initialize")
                logEventLocked("initialized", "serviceId=$serviceId")
            } else {
                logEventLocked("initialize_ignored", "state=$connectionState")
            }
        }
    }

    /**
     * Closing first detaches the current session and bumps the generation. As a result, the new
     * listener's generation is the only one handleNewSession accepts.
     */
    private fun createFreshClientLocked(reason: String) {
        check(serviceId.isNotEmpty()) { "Messaging service ID is not initialized" }

        // The endpoint is kept because replacement is not a disconnect; only disconnect and
        // dispose clear it.
        closeCurrentClientLocked("replace:$reason", clearEndpoint = false)

        clientGeneration += 1
        val generation = clientGeneration
        val listener = ClientListener(generation)
        val client = MessagingClient(serviceId, listener)

        clientListener = listener
        messagingClient = client
        clientNeedsRecreation = false

        // Attaches a Throwable so the log carries the stack of whoever caused the creation.
        Log.d(
            TAG,
            "${contextLocked()} event=client_created" +
                " reason=$reason" +
                " client=${objectIdentity(client)}",
            Throwable("MessagingClient creation caller")
        )
    }

    /**
     * The generation is bumped and the session detached before close. This way, any callback the
     * old client or session fires during or after close fails the generation checks. Errors from
     * close are logged and swallowed so the teardown still completes.
     */
    private fun closeCurrentClientLocked(reason: String, clearEndpoint: Boolean) {
        val oldClient = messagingClient
        val closingClientGeneration = clientGeneration
        clientGeneration++

        detachCurrentSessionLocked("client_close:$reason")

        messagingClient = null
        clientListener = null
        clientNeedsRecreation = true
        if (clearEndpoint) {
            currentIp = null
            currentPort = null
        }

        if (oldClient != null) {
            Log.d(
                TAG,
                "${contextLocked()} event=client_closing" +
                    " reason=$reason" +
                    " closingClientGeneration=$closingClientGeneration" +
                    " client=${objectIdentity(oldClient)}",
                Throwable("MessagingClient close caller")
            )
            try {
                oldClient.close()
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "${contextLocked()} event=client_close_failed reason=$reason" +
                        " client=${objectIdentity(oldClient)}",
                    error
                )
            }
        }
    }

    /**
     * Removes only the connection state listener from the old session. The message listener stays
     * set but fails its generation check, because sessionGeneration is bumped here. The counter
     * advances even when there is no session.
     */
    private fun detachCurrentSessionLocked(reason: String) {
        val oldSession = commSession
        val previousSessionGeneration = sessionGeneration
        sessionGeneration++

        if (oldSession != null) {
            try {
                connectionStateListener?.let { listener ->
                    oldSession.removeConnectionStateListener(listener)
                }
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "${contextLocked()} event=session_listener_remove_failed reason=$reason" +
                        " session=${objectIdentity(oldSession)}" +
                        " removedSessionGeneration=$previousSessionGeneration",
                    error
                )
            }

            logEventLocked(
                "session_detached",
                "reason=$reason" +
                    " session=${objectIdentity(oldSession)}" +
                    " removedSessionGeneration=$previousSessionGeneration"
            )
        }

        connectionStateListener = null
        messageListener = null
        commSession = null
    }

    /**
     * Rejects the call during backoff and ignores a repeat of the same endpoint while CONNECTING
     * or CONNECTED. Otherwise it builds a client if needed and asks it to connect. The session
     * arrives later through handleNewSession.
     */
    fun connectWithAddress(ip: String, port: Int) {
        synchronized(stateLock) {
            val now = SystemClock.elapsedRealtime()
            if (now < connectBlockedUntilMs) {
                // For example, a block until 10000 ms with now at 7500 ms gives retryAfterMs 2500
                // in both the log and the exception.
                val retryAfterMs = connectBlockedUntilMs - now
                logEventLocked(
                    "connect_blocked",
                    "endpoint=$ip:$port retryAfterMs=$retryAfterMs"
                )
                throw IllegalStateException("Reconnect backoff active; retry after ${retryAfterMs}ms")
            }

            if (
                currentIp == ip &&
                currentPort == port &&
                (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED)
            ) {
                logEventLocked("connect_ignored", "endpoint=$ip:$port state=$connectionState")
                return
            }

            try {
                // Counts as a change only when a previous address is known. After a host connect
                // or a disconnect currentIp is null, so only the missing-client and recreation
                // checks decide.
                val targetChanged = currentIp != null && (currentIp != ip || currentPort != port)
                if (messagingClient == null || clientNeedsRecreation || targetChanged) {
                    createFreshClientLocked("connect")
                }

                currentIp = ip
                currentPort = port
                connectAttempt++
                updateConnectionStateLocked(ConnectionState.CONNECTING, "connect requested")
                logEventLocked("connect_requested", "attempt=$connectAttempt endpoint=$ip:$port")

                // The endpoint and CONNECTING are recorded before this call. A session callback on
                // another thread blocks on stateLock until this method returns, so it finds them
                // set.
                messagingClient?.connectWithAddress(ip, port)
            } catch (error: Exception) {
                // The failed client stays in place but is marked, so the next connect replaces it.
                // The error is then rethrown to the caller.
                clientNeedsRecreation = true
                updateConnectionStateLocked(ConnectionState.ERROR, "connect failed")
                Log.e(TAG, "${contextLocked()} event=connect_failed endpoint=$ip:$port", error)
                throw error
            }
        }
    }

    /**
     * Follows the connectWithAddress flow without an endpoint. Any CONNECTING or CONNECTED state
     * causes the call to be ignored, whichever way that connection was started.
     */
    fun connectToOrdermanHost() {
        synchronized(stateLock) {
            val now = SystemClock.elapsedRealtime()
            if (now < connectBlockedUntilMs) {
                throw IllegalStateException(
                    "Reconnect backoff active; retry after ${connectBlockedUntilMs - now}ms"
                )
            }

            if (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
                logEventLocked("host_connect_ignored", "state=$connectionState")
                return
            }

            try {
                if (messagingClient == null || clientNeedsRecreation) {
                    createFreshClientLocked("connect_orderman_host")
                }

                // Clearing the address means a later connectWithAddress sees no previous target to
                // compare.
                currentIp = null
                currentPort = null
                connectAttempt++
                updateConnectionStateLocked(ConnectionState.CONNECTING, "host connect requested")
                logEventLocked("host_connect_requested", "attempt=$connectAttempt")

                messagingClient?.connectToOrdermanHost(context)
            } catch (error: Exception) {
                clientNeedsRecreation = true
                updateConnectionStateLocked(ConnectionState.ERROR, "host connect failed")
                Log.e(TAG, "${contextLocked()} event=host_connect_failed", error)
                throw error
            }
        }
    }

    /**
     * Unlike a circuit-open close, this also clears the endpoint, the storm guard and the backoff,
     * so the next connect is allowed immediately.
     */
    fun disconnect() {
        synchronized(stateLock) {
            closeCurrentClientLocked("disconnect", clearEndpoint = true)
            reconnectStormGuard.reset()
            connectBlockedUntilMs = 0
            updateConnectionStateLocked(ConnectionState.DISCONNECTED, "disconnect")
            logEventLocked("disconnected")
        }
    }

    /**
     * Encodes the string as UTF-8 and sends it through the current session while holding the lock.
     * Without a session it throws rather than queueing. Send errors are logged with the generation
     * and rethrown.
     */
    fun sendMessage(message: String) {
        synchronized(stateLock) {
            val session = commSession
            if (session == null) {
                throw IllegalStateException("No active session to send message")
            }

            val sendSessionGeneration = sessionGeneration
            try {
                val payload = message.toByteArray(Charsets.UTF_8)
                session.send(payload)
                logEventLocked(
                    "message_sent",
                    "bytes=${payload.size}" +
                        " sendSessionGeneration=$sendSessionGeneration" +
                        " session=${objectIdentity(session)}"
                )
            } catch (error: Exception) {
                Log.e(
                    TAG,
                    "${contextLocked()} event=message_send_failed" +
                        " sendSessionGeneration=$sendSessionGeneration" +
                        " session=${objectIdentity(session)}",
                    error
                )
                throw error
            }
        }
    }

    /**
     * Same path as sendMessage, but the bytes are sent unchanged.
     */
    fun sendBinaryData(data: ByteArray) {
        synchronized(stateLock) {
            val session = commSession
            if (session == null) {
                throw IllegalStateException("No active session to send binary data")
            }

            val sendSessionGeneration = sessionGeneration
            try {
                session.send(data)
                logEventLocked(
                    "binary_sent",
                    "bytes=${data.size}" +
                        " sendSessionGeneration=$sendSessionGeneration" +
                        " session=${objectIdentity(session)}"
                )
            } catch (error: Exception) {
                Log.e(
                    TAG,
                    "${contextLocked()} event=binary_send_failed" +
                        " sendSessionGeneration=$sendSessionGeneration" +
                        " session=${objectIdentity(session)}",
                    error
                )
                throw error
            }
        }
    }

    /**
     * Runs from ClientListener on whatever thread the client calls back on. It drops callbacks
     * from replaced or closed clients, treats null as a lost connection and ignores a repeat of
     * the current session. It lets the storm guard veto the session, and otherwise replaces the
     * current session and wires fresh listeners to it.
     */
    private fun handleNewSession(callbackClientGeneration: Long, session: CommSession?) {
        synchronized(stateLock) {
            if (callbackClientGeneration != clientGeneration || messagingClient == null) {
                Log.w(
                    TAG,
                    "${contextLocked()} event=stale_new_session_ignored" +
                        " callbackClientGeneration=$callbackClientGeneration" +
                        " session=${objectIdentity(session)}"
                )
                return
            }

            if (session == null) {
                // The client is kept but marked, so the next connect builds a new one.
                clientNeedsRecreation = true
                updateConnectionStateLocked(ConnectionState.DISCONNECTED, "null session")
                logEventLocked("null_session")
                return
            }

            if (session === commSession) {
                logEventLocked("duplicate_session_callback_ignored", "session=${objectIdentity(session)}")
                return
            }

            val now = SystemClock.elapsedRealtime()
            // When the guard trips, the session is not adopted, and the whole client is closed
            // under a cooldown.
            reconnectStormGuard.recordSession(now)?.let { decision ->
                openReconnectCircuitLocked("session storm", decision)
                return
            }

            // Detaching first bumps sessionGeneration, so the previous session's listeners turn
            // stale before the new ones capture their value.
            detachCurrentSessionLocked("new_session")

            commSession = session
            sessionGeneration += 1
            val callbackSessionGeneration = sessionGeneration

            // Bytes and sink are read under the lock, but the sink is called on the main thread
            // after the lock is released. Null messages and null data are dropped.
            val newMessageListener = CommSession.MessageListener { message ->
                val bytes: ByteArray?
                val sink: EventChannel.EventSink?

                synchronized(stateLock) {
                    // All three conditions must hold. A new client, a later session or a detach
                    // each break one of them.
                    val isCurrent =
                        callbackClientGeneration == clientGeneration &&
                            callbackSessionGeneration == sessionGeneration &&
                            commSession === session
                    if (!isCurrent) {
                        Log.w(
                            TAG,
                            "${contextLocked()} event=stale_message_ignored" +
                                " callbackClientGeneration=$callbackClientGeneration" +
                                " callbackSessionGeneration=$callbackSessionGeneration" +
                                " session=${objectIdentity(session)}"
                        )
                        return@MessageListener
                    }

                    bytes = message?.data
                    sink = messageEventSink
                }

                if (bytes != null) {
                    mainHandler.post { sink?.success(bytes) }
                }
            }
            val newConnectionStateListener = CommSession.ConnectionStateListener { state ->
                synchronized(stateLock) {
                    val isCurrent =
                        callbackClientGeneration == clientGeneration &&
                            callbackSessionGeneration == sessionGeneration &&
                            commSession === session
                    if (!isCurrent) {
                        Log.w(
                            TAG,
                            "${contextLocked()} event=stale_state_ignored nativeState=$state" +
                                " callbackClientGeneration=$callbackClientGeneration" +
                                " callbackSessionGeneration=$callbackSessionGeneration" +
                                " session=${objectIdentity(session)}"
                        )
                        return@ConnectionStateListener
                    }

                    val mappedState = mapNativeConnectionState(state)
                    // A DISCONNECTED or ERROR report from the native side marks the client for
                    // recreation but leaves this session attached.
                    if (shouldRecreateMessagingClient(mappedState)) {
                        clientNeedsRecreation = true
                    }
                    updateConnectionStateLocked(mappedState, "native session state=$state")
                }
            }

            // The listeners are stored so that a later detach can remove the state listener from
            // this session.
            session.setMessageListener(newMessageListener)
            messageListener = newMessageListener
            session.addConnectionStateListener(newConnectionStateListener)
            connectionStateListener = newConnectionStateListener
            clientNeedsRecreation = false

            // CONNECTED is posted before the session signal, and both go through mainHandler, so
            // they arrive in that order.
            updateConnectionStateLocked(ConnectionState.CONNECTED, "new session")
            // A null success is a bare session-available signal with no payload.
            sessionEventSink?.let { sink -> mainHandler.post { sink.success(null) } }
            logEventLocked(
                "session_accepted",
                "session=${objectIdentity(session)}" +
                    " acceptedSessionGeneration=$callbackSessionGeneration"
            )
        }
    }

    /**
     * For example, a cooldownMs of 30000 blocks both connect methods for 30 seconds from now. The
     * endpoint is kept while the client is closed and the state becomes DISCONNECTED.
     */
    private fun openReconnectCircuitLocked(reason: String, decision: ReconnectCircuitDecision) {
        connectBlockedUntilMs = SystemClock.elapsedRealtime() + decision.cooldownMs
        logEventLocked(
            "reconnect_circuit_open",
            "reason=$reason cooldownMs=${decision.cooldownMs}" +
                " sessionsInWindow=${decision.sessionsInWindow}"
        )
        closeCurrentClientLocked("reconnect_circuit_open", clearEndpoint = false)
        updateConnectionStateLocked(ConnectionState.DISCONNECTED, "reconnect circuit open")
    }

    /**
     * A same-state update is logged but not sent, so sinks only see changes. For example, two
     * DISCONNECTED reports in a row produce one event.
     */
    private fun updateConnectionStateLocked(state: ConnectionState, reason: String) {
        if (connectionState == state) {
            logEventLocked("state_suppressed", "state=$state reason=$reason")
            return
        }

        val previousState = connectionState
        connectionState = state
        val sinkAttached = connectionEventSink != null
        logEventLocked(
            "state_changed",
            "from=$previousState" +
                " to=$state" +
                " reason=$reason" +
                " sinkAttached=$sinkAttached"
        )
        // Posted to the main thread while stateLock is held, so the sinks see the states in order.
        connectionEventSink?.let { sink -> mainHandler.post { sink.success(state.value) } }
    }

    fun setMessageEventSink(sink: EventChannel.EventSink?) {
        synchronized(stateLock) {
            messageEventSink = sink
            logEventLocked("message_sink", "attached=${sink != null}")
        }
    }

    /**
     * A sink attached while a session already exists gets the signal at once. It is called on the
     * caller's thread rather than posted.
     */
    fun setSessionEventSink(sink: EventChannel.EventSink?) {
        synchronized(stateLock) {
            sessionEventSink = sink
            logEventLocked("session_sink", "attached=${sink != null} hasSession=${commSession != null}")
            if (sink != null && commSession != null) {
                sink.success(null)
            }
        }
    }

    /**
     * Replays the current state to a newly attached sink, so it does not have to wait for the next
     * change.
     */
    fun setConnectionEventSink(sink: EventChannel.EventSink?) {
        synchronized(stateLock) {
            connectionEventSink = sink
            logEventLocked("connection_sink", "attached=${sink != null} currentState=$connectionState")
            sink?.success(connectionState.value)
        }
    }

    /**
     * Runs the same teardown as disconnect, then drops all sinks. The DISCONNECTED update is
     * posted before the sinks are cleared, so the old connection sink still receives it.
     */
    fun dispose() {
        synchronized(stateLock) {
            closeCurrentClientLocked("dispose", clearEndpoint = true)
            reconnectStormGuard.reset()
            connectBlockedUntilMs = 0
            updateConnectionStateLocked(ConnectionState.DISCONNECTED, "dispose")
            messageEventSink = null
            sessionEventSink = null
            connectionEventSink = null
            logEventLocked("disposed")
        }
    }

    /**
     * Builds the shared log prefix from the process, thread, service ID, both generations and the
     * object identities. It reads fields without locking, so it is meant for callers that hold
     * stateLock.
     */
    private fun contextLocked(): String {
        val pid = Process.myPid()
        val tid = Thread.currentThread().id
        return "pid=$pid thread=$tid clientId=$serviceId" +
            " clientGeneration=$clientGeneration" +
            " sessionGeneration=$sessionGeneration" +
            " client=${objectIdentity(messagingClient)}" +
            " session=${objectIdentity(commSession)}"
    }

    private fun logEventLocked(event: String, details: String = "") {
        Log.d(TAG, "${contextLocked()} event=$event $details")
    }

    /**
     * Uses the identity hash rather than hashCode, so separate instances stay distinct in logs as
     * class name, "@", then the hash in hex.
     */
    private fun objectIdentity(value: Any?): String {
        if (value == null) return "null"
        val className = value::class.java.simpleName
        val hashHex = Integer.toHexString(System.identityHashCode(value))
        return "$className@$hashHex"
    }

    /**
     * Ties each callback to the client generation that was current when the client was built, so a
     * session reported by a closed client is rejected.
     */
    private inner class ClientListener(
        private val generation: Long
    ) : MessagingClient.Listener() {
        override fun onNewSession(session: CommSession?) {
            handleNewSession(generation, session)
        }
    }
}

/**
 * DISCONNECTED and ERROR mark the existing client as not reusable, while NONE, CONNECTING and
 * CONNECTED keep it.
 */
fun shouldRecreateMessagingClient(state: MessagingService.ConnectionState): Boolean {
    return state == MessagingService.ConnectionState.DISCONNECTED ||
        state == MessagingService.ConnectionState.ERROR
}
