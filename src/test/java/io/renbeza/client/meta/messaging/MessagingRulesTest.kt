/*
 * Runs two messenger connections against each other, and a client manager against the app that
 * Devices.setUp installs, under Robolectric. A reply wait is matched by the sequence a reply
 * names. It ends in a TimeoutException when its time passes and in a ConnectionException when the
 * connection closes, and unknown message kinds are dropped. The manager tests submit, look up and
 * reverse requests and check the failure codes and tiers returned. The last test maps a failure
 * bundle to an ErrorFailure.
 */
package io.renbeza.client.meta.messaging

import android.os.Looper
import android.os.Message
import android.os.PersistableBundle
import com.pelnedor.mobilekassev2.Devices
import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.bundle.BundleKey
import io.renbeza.client.meta.bundle.Protocol
import io.renbeza.client.meta.json.ErrorFailure
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.mapper.bundleOf
import io.renbeza.client.meta.mapper.parseFailure
import io.renbeza.client.meta.wire.keys.action.RequestKeys
import io.renbeza.client.transaction.LoyaltyTransaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException

@RunWith(RobolectricTestRunner::class)
class MessagingRulesTest {

    /**
     * Every test message carries one bundle under this key, holding the "text" string that data
     * sets.
     */
    private val key = BundleKey("body", PersistableBundle::class.java)

    private fun data(text: String) = mapOf(key to PersistableBundle().apply { putString("text", text) })

    /**
     * Messages that reach the connection's handler, rather than a reply wait, are added to
     * received.
     */
    private fun connection(name: String, received: MutableList<MessengerMessage?>) =
            MessengerConnection(MessageFactory(name, MessengerOptions(Logger(name)))) { _, message, _ -> received.add(message) }

    /**
     * Polls every 10 ms for up to 5000 ms by System.currentTimeMillis, then checks once more so
     * the result reflects the final state.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        return condition()
    }

    @Test
    fun aReplyGoesToTheWaitOfTheSequenceItNamesAndUnknownKindsAreDropped() {
        val atClient = CopyOnWriteArrayList<MessengerMessage?>()
        val atApp = CopyOnWriteArrayList<MessengerMessage?>()
        val client = connection("client", atClient)
        val app = connection("app", atApp)
        val replies = CopyOnWriteArrayList<String?>()
        client.postTask {
            client.sendWithReply(MessageId.SUBMIT, data("ask"), app.messenger, replyTimeout = 0) { _, reply, _ ->
                replies.add(reply?.get(key)?.getString("text"))
            }
        }
        assertTrue(waitFor { atApp.size == 1 })
        // The request as the app received it supplies the id, sequence and replyTo that the
        // answers are built from.
        val asked = atApp[0]!!
        // a reply naming another sequence is no answer to the wait
        app.sendReply(MessengerMessage(asked.id, SequenceId(900), data("other"), Protocol(4), inReplyTo = SequenceId(asked.sequence!!.value + 7),
                replyTo = asked.replyTo))
        // This reply answers the asked message's own sequence, so it is the one the wait receives.
        app.replyWithData(asked, data("answer"))
        // A raw message whose kind, 99, the connection does not know goes straight to the client's
        // messenger.
        client.messenger.send(Message.obtain(null, 99, 901, 0))
        assertTrue(waitFor { replies.isNotEmpty() })
        // The pause gives any late delivery time to show before the checks that only one reply
        // came and the handler got nothing.
        Thread.sleep(100)
        assertEquals(listOf("answer"), replies)
        assertEquals(emptyList<MessengerMessage?>(), atClient)
        client.close { "done" }
        app.close { "done" }
    }

    @Test
    fun aWaitWithoutReplyTimesOutAndClosingFailsTheOtherWaits() {
        val client = connection("client", CopyOnWriteArrayList())
        val app = connection("app", CopyOnWriteArrayList())
        val errors = CopyOnWriteArrayList<Exception?>()
        client.postTask {
            client.sendWithReply(MessageId.CAPABILITIES, data("short"), app.messenger, replyTimeout = 50) { _, _, e -> errors.add(e) }
            client.sendWithReply(MessageId.CAPABILITIES, data("long"), app.messenger, replyTimeout = 60_000) { _, _, e -> errors.add(e) }
        }
        // Both waits must be registered before the clock moves, or the advance could come before
        // their timeouts exist.
        assertTrue(waitFor { client.sequenceTracker.pending.size == 2 })
        // Moving Robolectric's clock by 100 ms passes the 50 ms timeout but not the 60 s one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        assertTrue(waitFor { errors.size == 1 })
        assertTrue(errors[0] is TimeoutException)
        client.close { "closed" }
        // Closing the connection ends the remaining wait with a ConnectionException.
        assertTrue(waitFor { errors.size == 2 })
        assertTrue(errors[1] is ConnectionException)
        app.close { "done" }
    }

    /** A loyalty payment that never answers the amount. */
    private class Waiting : LoyaltyTransaction {
        override val amount = Amount.of(1000, "EUR")
        val failures = CopyOnWriteArrayList<Pair<Request?, Failure>>()
        /**
         * Volatile because onAmount sets it on another thread while waitFor reads it on the test
         * thread.
         */
        @Volatile var asked = false
        /**
         * The response is never called, so the request stays open until something ends it.
         */
        override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) { asked = true }
        override fun onSuccess(request: Request, result: Transaction) {}
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) { failures.add(request to failure) }
    }

    @Test
    fun closingFailsTheOpenRequestsAndNoConnectionFailsWithoutRequest() {
        val app = RuntimeEnvironment.getApplication()
        Devices.setUp(app)
        try {
            val manager = Client(Capabilities.Descriptor(app.packageName, "2.0.0", "3.1.0", 31)).clientManager
            val early = Waiting()
            // Submitting before connect returns no request, and the action fails with a null
            // request, tier LOCAL and code 100.
            assertNull(manager.submit(early))
            assertEquals(listOf(null to Tier.LOCAL to 100), early.failures.map { it.first to it.second.origin to it.second.code })

            manager.connect(app)
            // Idling the main looper lets the connection callbacks queued by connect run.
            shadowOf(Looper.getMainLooper()).idle()
            val action = Waiting()
            val request = manager.submit(action)!!
            // Waiting for the amount question makes sure the request is still open when the
            // manager closes.
            assertTrue(waitFor { action.asked })
            manager.close()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(waitFor { action.failures.isNotEmpty() })
            assertEquals(request, action.failures[0].first)
            // Closing fails the open request with tier LOCAL and code 120 and leaves it FAILED.
            assertEquals(Tier.LOCAL to 120, action.failures[0].second.let { it.origin to it.code })
            assertEquals(Request.State.FAILED, request.state)
        } finally {
            Devices.tearDown()
        }
    }

    /** A transaction action that keeps what it is told. */
    private class Kept(override val amount: Amount = Amount.of(1250, "EUR")) : io.renbeza.client.transaction.PaymentTransaction {
        /**
         * Holds each result, or the code of each failure, in the order they arrive.
         */
        val results = CopyOnWriteArrayList<Any>()
        override fun onSuccess(request: Request, result: Transaction) { results.add(result) }
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) { results.add(failure.code) }
    }

    @Test
    fun aPaymentIsFoundByItsRequestIdAndReversedOnce() {
        val app = RuntimeEnvironment.getApplication()
        Devices.setUp(app)
        try {
            val manager = Client(Capabilities.Descriptor(app.packageName, "2.0.0", "3.1.0", 31)).clientManager
            manager.connect(app)
            shadowOf(Looper.getMainLooper()).idle()
            val payment = Kept()
            val paid = manager.submit(payment)!!
            assertTrue(waitFor { payment.results.isNotEmpty() })
            val transaction = payment.results[0] as Transaction
            val found = Kept()
            // The payment's request id finds its transaction, and the unknown id "RQ-77" fails
            // with code 1810, which the check below expects second.
            manager.lookup(paid.id, found)
            manager.lookup("RQ-77", found)
            val reversals = Kept()
            manager.reverse(transaction.id, reversals)
            manager.reverse(transaction.id, reversals)
            assertTrue(waitFor { found.results.size == 2 && reversals.results.size == 2 })
            assertEquals(listOf(transaction.id, 1810), found.results.map { (it as? Transaction)?.id ?: it })
            // The first reversal's id is the payment's id prefixed with "V-" and its amount is the
            // payment's 1250; reversing the same transaction again fails with 1820.
            assertEquals(listOf("V-${transaction.id}", 1250L, 1820), listOf((reversals.results[0] as Transaction).id,
                    (reversals.results[0] as Transaction).amount.minor, reversals.results[1]))
            manager.close()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            Devices.tearDown()
        }
    }

    @Test
    fun theAppsFailureMapsToItsCodesTierAndMessages() {
        // The origin text "PROCESSOR" maps to Tier.PROCESSOR, and each message and the detailed
        // code are kept as given.
        val failure = parseFailure(bundleOf(RequestKeys.code to 1700, RequestKeys.origin to "PROCESSOR", RequestKeys.message to "dcc not supported",
                RequestKeys.failureMessage to "declined by NETS", RequestKeys.detailedCode to 17), Protocol(4))
        assertTrue(failure is ErrorFailure)
        assertEquals(listOf(1700, Tier.PROCESSOR, "dcc not supported", "declined by NETS", 17),
                listOf(failure.code, failure.origin, failure.message, failure.failureMessage, failure.detailedCode))
        // A failure bundle with no origin reads as tier APP.
        assertEquals(Tier.APP, parseFailure(bundleOf(RequestKeys.code to 200), Protocol(4)).origin)
    }
}
