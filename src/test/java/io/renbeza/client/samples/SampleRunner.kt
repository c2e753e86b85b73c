/*
 * run owns the whole lifecycle in order: device set-up, settings committed, client made and
 * connected, sample submitted, a bounded wait on the request's finished latch, and close.
 * Tear-down sits in finally so a failing sample leaves no device set up. newSample fills the
 * constructor, passing the logger and client by type and having value convert one token for each
 * other parameter.
 */
package io.renbeza.client.samples

import android.os.Looper
import com.pelnedor.mobilekassev2.Devices
import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.logging.LogPolicy
import io.renbeza.client.meta.logging.LogSink
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.messaging.MessengerOptions
import io.renbeza.client.transaction.Tipping
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.util.Collections
import java.util.Currency
import java.util.concurrent.TimeUnit

/**
 * Runs a sample by name against the Renbeza app stand-in (the shared device set-up) and gives what
 * it logs. The arguments fill the sample's constructor in order: an amount as "12.50" or
 * "12.50CHF" (EUR when no currency), true/false, an enum's name, a scheme as "id:name", tipping as
 * "VARIANT[:employee]", "null", or any text; the logger and the client are given.
 */
object SampleRunner {

    @JvmStatic
    @JvmOverloads
    fun run(sample: String, args: List<String>, settings: Map<String, String> = emptyMap(), timeoutMs: Long = 10_000): List<String> {
        val app = RuntimeEnvironment.getApplication()
        // Synchronized because the lines are added from other threads while run blocks on the
        // request's latch.
        val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
        val logger = Logger("sample", LogPolicy(4), LogSink { _, _, message, _ -> lines.add(message) })
        Devices.setUp(app)
        try {
            val edit = Devices.renbeza.settings().edit()
            settings.forEach { (key, value) -> edit.putString(key, value) }
            // commit writes the settings at once, before the client is made and connects.
            edit.commit()
            val client = Client(Capabilities.Descriptor(app.packageName, "2.0.0", "3.1.0", 31))
            val manager = client.clientManager
            // The synchronous connection timeout uses the same bound as the wait for the request.
            manager.options = MessengerOptions(Logger("RenbezaClient"), syncConnectionTimeout = timeoutMs)
            check(manager.connect(app)) { "Renbeza app not bound" }
            shadowOf(Looper.getMainLooper()).idle()
            val request = manager.submit(newSample(sample, args, logger, client))
            // A null request means nothing was submitted, so there is no wait; a request not
            // finished in time adds a "no result" line instead of throwing.
            if (request != null && !request.finished.await(timeoutMs, TimeUnit.MILLISECONDS)) lines.add("no result: $request")
            manager.close()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            Devices.tearDown()
        }
        return ArrayList(lines)
    }

    private fun newSample(name: String, args: List<String>, logger: Logger, client: Client): Action<*> {
        // single() throws unless the sample has exactly one declared constructor, which may be
        // private, hence isAccessible.
        val constructor = Class.forName("io.renbeza.client.samples.$name").declaredConstructors.single()
        constructor.isAccessible = true
        val tokens = args.iterator()
        // Logger and Client parameters take no token; every other parameter takes the next token
        // in order, and tokens left over are ignored.
        val values = constructor.parameterTypes.map { type ->
            when (type) {
                Logger::class.java -> logger
                Client::class.java -> client
                else -> {
                    require(tokens.hasNext()) { "$name needs: " + constructor.parameterTypes.joinToString { it.simpleName } }
                    value(type, tokens.next())
                }
            }
        }
        return constructor.newInstance(*values.toTypedArray()) as Action<*>
    }

    private fun value(type: Class<*>, token: String): Any? = when {
        token == "null" -> null
        // "12.50CHF" splits into "12.50" and "CHF", and CHF's two fraction digits move the point
        // to 1250 minor units; toLong drops any digits beyond them. A token that does not match
        // throws at the !!.
        type == Amount::class.java -> Regex("([0-9.]+)([A-Z]{3})?").matchEntire(token)!!.let {
            val currency = Currency.getInstance(it.groupValues[2].ifEmpty { "EUR" })
            Amount(BigDecimal(it.groupValues[1]).movePointRight(currency.defaultFractionDigits).toLong(), currency)
        }
        type == java.lang.Boolean::class.java || type == java.lang.Boolean.TYPE -> token.toBooleanStrict()
        // A token "2:name" gives Scheme(2, "name"); without a colon the name is null.
        type == Scheme::class.java -> token.split(":").let { Scheme(it[0].toInt(), it.getOrNull(1)) }
        type == Tipping::class.java -> token.split(":").let { Tipping(Tipping.Variant.valueOf(it[0]), it.getOrNull(1)) }
        // first throws NoSuchElementException when no constant has that name.
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == token }
        else -> token
    }
}
