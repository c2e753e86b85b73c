// Stand-in for the Renbeza payment app (package io.renbeza.app on the device) and the service its
// client SDK binds. Its binder is a Messenger that follows the message rules of the SDK's
// MessengerConnection (replies go to the sender's replyTo and name the sequence they answer). The
// terminal's configuration is its settings (SharedPreferences SETTINGS, defaults in DEFAULTS):
// store, acquirer terminals and their card applications (AIDs), currencies, the five policies,
// the card presented and what its holder answers. It answers capabilities from that
// configuration; for a payment or refund it sends the processing updates when asked, the card
// data, for loyalty the loyalty token (then waits for the amount), then the result: a transaction
// computed from the request (amount, tip, surcharge, DCC in the card's currency, POS reference)
// or a failure where the configuration does not allow what the request asks. Transactions are
// kept by request id for lookups and reversals.
package io.renbeza.app

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.bundle.BundleKey
import io.renbeza.client.meta.bundle.Protocol
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.mapper.bundleOf
import io.renbeza.client.meta.mapper.listBundle
import io.renbeza.client.meta.mapper.moneyBundle
import io.renbeza.client.meta.mapper.parseAmount
import io.renbeza.client.meta.mapper.schemeBundle
import io.renbeza.client.meta.messaging.ConnectionException
import io.renbeza.client.meta.messaging.MessageFactory
import io.renbeza.client.meta.messaging.MessageId
import io.renbeza.client.meta.messaging.MessengerConnection
import io.renbeza.client.meta.messaging.MessengerMessage
import io.renbeza.client.meta.messaging.MessengerOptions
import io.renbeza.client.meta.wire.keys.action.ActionKeys
import io.renbeza.client.meta.wire.keys.action.CapabilitiesKeys
import io.renbeza.client.meta.wire.keys.action.CardKeys
import io.renbeza.client.meta.wire.keys.action.MessageKeys
import io.renbeza.client.meta.wire.keys.action.PolicyKeys
import io.renbeza.client.meta.wire.keys.action.RequestKeys
import io.renbeza.client.meta.wire.keys.action.TerminalConfigKeys
import io.renbeza.client.meta.wire.keys.action.TransactionKeys
import io.renbeza.client.meta.wire.keys.config.AcquirerStoreKeys
import io.renbeza.client.meta.wire.keys.config.StoreKeys
import io.renbeza.client.domain.Scheme
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class RenbezaService : Service() {

    companion object {
        const val PACKAGE = "io.renbeza.app"
        const val SETTINGS = "renbeza_app"

        /** The settings' defaults; lists are comma-separated, records semicolon-separated. */
        @JvmField
        val DEFAULTS: Map<String, String> = linkedMapOf(
                "app.id" to PACKAGE, "app.version" to "5.2.0", "sdk.version" to "3.1.0", "sdk.code" to "31",
                // the oldest client SDK version the app serves
                "sdk.minVersion" to "1",
                "partner.id" to "P-4711", "privileges" to "PAYMENT,REFUND,STORE_CARD",
                "locales" to "de-AT,en-GB", "tipping" to "TIP_AMOUNT,TOTAL_AMOUNT,PERCENTAGE",
                "schemes" to "1:Visa,2:Mastercard,3:Maestro",
                // id;merchant id;name;address;postal code;city;country
                "store" to "7;M-100;Kasse Wien;Ring 1;1010;Wien;AT",
                "currencies" to "EUR",
                "terminals" to "NETS-T1",
                // processor;acquirer terminal id;acquirer store id
                "terminal.NETS-T1" to "NETS;ATID-1;S-1",
                // aid:name:scheme id, the applications the acquirer supports and those configured
                "terminal.NETS-T1.supported" to "A0000000031010:Visa:1,A0000000041010:Mastercard:2",
                "terminal.NETS-T1.configured" to "A0000000031010:Visa:1,A0000000041010:Mastercard:2,A0000000043060:Maestro:3",
                // FULL, PARTIAL or NONE (empty: not known)
                "policy.dcc" to "FULL", "policy.surcharge" to "FULL", "policy.loyalty" to "FULL", "policy.refund.linked" to "NONE",
                "policy.surcharge.confirmation" to "false",
                // latest batch;deadline;interval in minutes
                "policy.cancellation" to "DAILY;23:00;",
                "surcharge.percent" to "2", "dcc.rate" to "1.0850",
                "psp.name" to "RENBEZA-PSP", "psp.storeCard" to "true",
                // the card presented
                "card.aid" to "A0000000041010", "card.pan" to "541333******0011", "card.currency" to "USD", "card.locales" to "en-US,fr-FR",
                // what the card holder answers: tip percent, accept or decline
                "cardholder.tipPercent" to "10", "cardholder.dcc" to "accept", "cardholder.surcharge" to "accept", "cardholder.storeCard" to "accept",
                // how long the app waits for a loyalty payment's amount (ms)
                "amount.timeoutMs" to "30000")

        const val INCOMPATIBLE = 200
        const val UNKNOWN_CURRENCY = 1110
        const val CARD_NOT_ACCEPTED = 1300
        const val FEATURES_NOT_SUPPORTED = 1398
        const val LOYALTY_NOT_SUPPORTED = 1400
        const val LOYALTY_NOT_AVAILABLE = 1420
        const val STORE_CARD_NOT_SUPPORTED = 1500
        const val STORE_CARD_CANCELLED = 1510
        const val SURCHARGE_NOT_SUPPORTED = 1600
        const val SURCHARGE_NOT_CONFIRMED = 1610
        const val SURCHARGE_NOT_AVAILABLE = 1620
        const val DCC_NOT_SUPPORTED = 1700
        const val DCC_NOT_AVAILABLE = 1720
        const val UNKNOWN_TRANSACTION = 1810
        const val ALREADY_REVERSED = 1820
    }

    private lateinit var connection: MessengerConnection
    private val requestIds = AtomicInteger()
    /** The transactions by request id, and which of them were reversed. */
    private val transactions = ConcurrentHashMap<String, PersistableBundle>()
    private val reversed = ConcurrentHashMap.newKeySet<String>()

    private class Refused(val code: Int, message: String) : Exception(message)

    fun settings(): SharedPreferences = getSharedPreferences(SETTINGS, MODE_PRIVATE)

    private fun setting(key: String): String = settings().getString(key, null) ?: DEFAULTS[key] ?: ""

    private fun list(key: String): List<String> = setting(key).split(",").map { it.trim() }.filter { it.isNotEmpty() }

    override fun onCreate() {
        super.onCreate()
        connection = MessengerConnection(MessageFactory("renbeza-app", MessengerOptions(Logger("RenbezaApp")))) { _, message, _ ->
            message?.let { handle(it) }
        }
    }

    override fun onBind(intent: Intent): IBinder = connection.binder

    override fun onDestroy() {
        connection.close { "Renbeza app stopped" }
        super.onDestroy()
    }

    private val MessengerMessage.body: PersistableBundle get() = this[MessageKeys.body] ?: PersistableBundle()

    private fun body(vararg values: Pair<BundleKey<*>, Any?>) = mapOf(MessageKeys.body to bundleOf(*values))

    private fun handle(message: MessengerMessage) {
        when (message.id) {
            MessageId.CAPABILITIES -> connection.replyWithData(message, mapOf(MessageKeys.body to capabilities()))
            MessageId.SUBMIT -> {
                val id = "RQ-${requestIds.incrementAndGet()}"
                connection.replyWithData(message, body(RequestKeys.requestId to id))
                connection.postTask("request $id") { process(message.replyTo!!, id, message.body) }
            }
            else -> Unit
        }
    }

    private fun send(client: Messenger, kind: MessageId, id: String, data: PersistableBundle = PersistableBundle()) {
        data.putString(RequestKeys.requestId.key, id)
        connection.sendData(kind, mapOf(MessageKeys.body to data), client)
    }

    private fun process(client: Messenger, id: String, action: PersistableBundle) {
        try {
            val kind = action.getString(ActionKeys.kind.key)
            if (action.getInt(ActionKeys.sdkVersion.key) < setting("sdk.minVersion").toInt()) {
                throw Refused(INCOMPATIBLE, "Renbeza SDK ${action.getInt(ActionKeys.sdkVersion.key)} older than ${setting("sdk.minVersion")}")
            }
            when (kind) {
                "capabilities", "login", "configure" -> send(client, MessageId.RESULT, id, capabilities())
                "lookup" -> send(client, MessageId.RESULT, id, transaction(action.getString(ActionKeys.lookupId.key)))
                "reversal" -> reverse(client, id, action.getString(ActionKeys.transactionId.key))
                else -> pay(client, id, kind!!, action)
            }
        } catch (e: Refused) {
            send(client, MessageId.FAILURE, id, bundleOf(RequestKeys.code to e.code, RequestKeys.message to e.message,
                    RequestKeys.origin to (if (e.code >= 1000) "PROCESSOR" else "APP"), RequestKeys.failureMessage to e.message))
        }
    }

    private fun transaction(requestId: String?): PersistableBundle =
            transactions[requestId] ?: throw Refused(UNKNOWN_TRANSACTION, "No transaction of request $requestId")

    private fun reverse(client: Messenger, id: String, transactionId: String?) {
        val (requestId, original) = transactions.entries.firstOrNull { it.value.getString(TransactionKeys.id.key) == transactionId }?.toPair()
                ?: throw Refused(UNKNOWN_TRANSACTION, "No transaction $transactionId")
        if (!reversed.add(requestId)) throw Refused(ALREADY_REVERSED, "Transaction $transactionId already reversed")
        val reversal = PersistableBundle(original)
        reversal.putString(TransactionKeys.id.key, "V-$transactionId")
        reversal.putString(TransactionKeys.type.key, "REFUND")
        reversal.putLong(TransactionKeys.created.key, System.currentTimeMillis())
        transactions[id] = reversal
        send(client, MessageId.RESULT, id, PersistableBundle(reversal))
    }

    /** An acquirer terminal's card application: aid, name, scheme. */
    private class Application(val aid: String, val name: String, val scheme: Scheme?) {
        fun bundle() = bundleOf(CardKeys.aid to aid, CardKeys.name to name, CardKeys.scheme to schemeBundle(scheme))
    }

    private fun applications(key: String): List<Application> = list(key).map {
        val (aid, name, scheme) = (it.split(":") + listOf("", "")).take(3)
        Application(aid, name, scheme.toIntOrNull()?.let { s -> schemes().firstOrNull { it.id == s } ?: Scheme(s, null) })
    }

    private fun schemes(): List<Scheme> = list("schemes").map { val (id, name) = it.split(":"); Scheme(id.toInt(), name) }

    private fun policy(name: String): String = setting("policy.$name")

    /** Whether the feature is applied, or the failure when the request requires what the terminal cannot. */
    private fun feature(asked: Boolean?, policy: String, supportability: String, notSupported: Int, notAvailable: Int, name: String): Boolean {
        if (asked == false) return false
        if (policy == "FULL") return true
        if (asked == true && supportability == "FULL") {
            throw if (policy == "NONE") Refused(notSupported, "$name not supported") else Refused(notAvailable, "$name not available")
        }
        return false
    }

    private fun percentOf(minor: Long, percent: String): Long =
            BigDecimal(minor).multiply(BigDecimal(percent)).divide(BigDecimal(100), 0, RoundingMode.HALF_UP).toLong()

    private fun pay(client: Messenger, id: String, kind: String, action: PersistableBundle) {
        val requested = parseAmount(action.getPersistableBundle(ActionKeys.amount.key), Protocol(4))!!
        if (requested.currency.currencyCode !in list("currencies")) {
            throw Refused(UNKNOWN_CURRENCY, "Currency ${requested.currency} not supported")
        }
        val supportability = action.getString(ActionKeys.supportability.key) ?: "PARTIAL"
        val updates = action.getBoolean(ActionKeys.processingUpdates.key)
        if (updates) send(client, MessageId.PROCESSING, id, bundleOf(RequestKeys.update to "PROCESSING"))

        // the card: the configured application it is read with (one of those asked for, if any)
        val asked = action.getStringArray(ActionKeys.applicationIds.key)?.toList()
        val configured = list("terminals").flatMap { tid -> applications("terminal.$tid.configured").map { tid to it } }
        val cardAid = setting("card.aid")
        val (tid, application) = configured.filter { asked == null || it.second.aid in asked }
                .sortedBy { if (it.second.aid == cardAid) 0 else 1 }.firstOrNull()
                ?: throw Refused(CARD_NOT_ACCEPTED, "Card application not accepted: $asked")
        val cardCurrency = setting("card.currency")
        val appLocales = list("locales").map { Locale.forLanguageTag(it) }
        val type = when (kind) { "refund" -> "REFUND"; "loyalty" -> "LOYALTY_PAYMENT"; else -> "PAYMENT" }
        send(client, MessageId.CARD_DATA, id, bundleOf(RequestKeys.type to type, CardKeys.application to application.bundle(),
                CardKeys.terminalId to tid, CardKeys.scheme to schemeBundle(application.scheme), CardKeys.partialPan to setting("card.pan"),
                CardKeys.currency to cardCurrency, CardKeys.locales to list("card.locales").map { tag ->
            val locale = Locale.forLanguageTag(tag)
            tag + "=" + (appLocales.firstOrNull { it.language == locale.language }?.toLanguageTag() ?: "")
        }.toTypedArray()))

        // what the terminal allows of what the request asks
        val dccSupportability = action.getString(ActionKeys.dccSupportability.key) ?: supportability
        val dccAsked = if (action.containsKey(ActionKeys.dcc.key)) action.getBoolean(ActionKeys.dcc.key) else null
        val dcc = feature(dccAsked, policy("dcc"), dccSupportability, DCC_NOT_SUPPORTED, DCC_NOT_AVAILABLE, "DCC") &&
                cardCurrency !in list("currencies") && setting("cardholder.dcc") == "accept"
        val surchargeAsked = if (action.containsKey(ActionKeys.surcharge.key)) action.getBoolean(ActionKeys.surcharge.key) else null
        val surcharge = kind != "refund" &&
                feature(surchargeAsked ?: false, policy("surcharge"), supportability, SURCHARGE_NOT_SUPPORTED, SURCHARGE_NOT_AVAILABLE, "Surcharge")
        if (surcharge && policy("surcharge.confirmation") == "true" && setting("cardholder.surcharge") != "accept") {
            throw Refused(SURCHARGE_NOT_CONFIRMED, "Surcharge not confirmed by the card holder")
        }
        val tipping = action.getString(ActionKeys.tipping.key)
        if (tipping != null && tipping !in list("tipping") && supportability == "FULL") {
            throw Refused(FEATURES_NOT_SUPPORTED, "Tipping $tipping not supported")
        }
        val storeCard = action.getString(ActionKeys.storeCard.key)
        if (storeCard != null && setting("psp.storeCard") != "true") {
            throw Refused(STORE_CARD_NOT_SUPPORTED, "Card not supported by ${setting("psp.name")} for storing")
        }
        if (storeCard == "ASK_CARD_HOLDER" && setting("cardholder.storeCard") != "accept") {
            throw Refused(STORE_CARD_CANCELLED, "Storing the card cancelled by the card holder")
        }
        val loyalty = kind == "loyalty" &&
                feature(true, policy("loyalty"), supportability, LOYALTY_NOT_SUPPORTED, LOYALTY_NOT_AVAILABLE, "Loyalty")

        val result = bundleOf(TransactionKeys.id to "T-$id", TransactionKeys.type to (if (kind == "loyalty" && !loyalty) "PAYMENT" else type),
                TransactionKeys.scheme to schemeBundle(application.scheme), TransactionKeys.application to application.bundle(),
                TransactionKeys.store to store(), TransactionKeys.posReference to action.getString(ActionKeys.posReference.key),
                TransactionKeys.created to System.currentTimeMillis())
        if (storeCard != null) {
            result.putString(TransactionKeys.cardToken.key, "CT-" + setting("card.pan").takeLast(4) + "-" + id)
            result.putString(TransactionKeys.provider.key, setting("psp.name"))
            result.putBoolean(TransactionKeys.cardStored.key, true)
        }
        val complete = { amount: Amount ->
            val tip = if (tipping != null && tipping in list("tipping")) percentOf(amount.minor, setting("cardholder.tipPercent")) else 0L
            val added = if (surcharge) percentOf(amount.minor, setting("surcharge.percent")) else 0L
            val total = Amount(amount.minor + tip + added, amount.currency)
            result.putPersistableBundle(TransactionKeys.amount.key, moneyBundle(total))
            if (tipping != null && tip > 0) {
                result.putPersistableBundle(TransactionKeys.tip.key, moneyBundle(Amount(tip, amount.currency)))
                action.getString(ActionKeys.employee.key)?.let { result.putString(TransactionKeys.employee.key, it) }
            }
            if (surcharge) result.putLong(TransactionKeys.surcharge.key, added)
            if (dcc) {
                val rate = BigDecimal(setting("dcc.rate"))
                val card = Currency.getInstance(cardCurrency)
                val converted = BigDecimal(total.minor).movePointLeft(total.currency.defaultFractionDigits).multiply(rate)
                        .setScale(card.defaultFractionDigits, RoundingMode.HALF_UP).movePointRight(card.defaultFractionDigits).toLong()
                result.putPersistableBundle(TransactionKeys.dccAmount.key, moneyBundle(Amount(converted, card)))
                result.putString(TransactionKeys.dccRate.key, rate.toPlainString())
            }
            transactions[id] = result
            if (updates) send(client, MessageId.PROCESSING, id, bundleOf(RequestKeys.update to "COMPLETED"))
            send(client, MessageId.RESULT, id, PersistableBundle(result))
        }
        if (!loyalty) return complete(requested)

        // loyalty: the token goes to the client, which answers the amount to pay
        val token = bundleOf(CardKeys.token to "LT-" + setting("card.pan").takeLast(4) + "-" + id, CardKeys.scheme to schemeBundle(application.scheme),
                CardKeys.partialPan to setting("card.pan"), CardKeys.application to application.bundle(), CardKeys.terminalId to tid)
        result.putPersistableBundle(TransactionKeys.loyaltyToken.key, token)
        val question = PersistableBundle(token).apply { putString(RequestKeys.requestId.key, id) }
        connection.sendWithReply(MessageId.AMOUNT, mapOf(MessageKeys.body to question), client,
                replyTimeout = setting("amount.timeoutMs").toLong()) { _, reply, error ->
            // the app is closing: nothing more to send
            if (error is ConnectionException) return@sendWithReply
            try {
                val amount = reply?.body?.let { parseAmount(it.getPersistableBundle(ActionKeys.amount.key), Protocol(4)) }
                        ?: throw Refused(LOYALTY_NOT_AVAILABLE, "No amount for the loyalty payment: ${error?.message}")
                if (amount.currency != requested.currency || amount.minor <= 0 || amount.minor > requested.minor) {
                    throw Refused(LOYALTY_NOT_AVAILABLE, "Amount $amount not within $requested")
                }
                complete(amount)
            } catch (e: Refused) {
                send(client, MessageId.FAILURE, id, bundleOf(RequestKeys.code to e.code, RequestKeys.message to e.message,
                        RequestKeys.origin to "PROCESSOR", RequestKeys.failureMessage to e.message))
            }
        }
    }

    private fun policyBundle(supported: String, processor: String?, vararg more: Pair<BundleKey<*>, Any?>) =
            bundleOf(PolicyKeys.derived to false, PolicyKeys.processor to processor, PolicyKeys.supported to supported.ifEmpty { null }, *more)

    private fun policies(data: PersistableBundle, processor: String?) {
        val (latest, deadline, interval) = (policy("cancellation").split(";") + listOf("", "")).take(3)
        data.putAll(bundleOf(
                TerminalConfigKeys.cancellationPolicy to bundleOf(PolicyKeys.derived to false, PolicyKeys.processor to processor,
                        PolicyKeys.latest to latest.ifEmpty { null }, PolicyKeys.deadline to deadline.ifEmpty { null },
                        PolicyKeys.interval to interval.toIntOrNull()),
                TerminalConfigKeys.dccPolicy to policyBundle(policy("dcc"), processor),
                TerminalConfigKeys.surchargePolicy to policyBundle(policy("surcharge"), processor,
                        PolicyKeys.confirmation to policy("surcharge.confirmation").toBooleanStrictOrNull()),
                TerminalConfigKeys.loyaltyPolicy to policyBundle(policy("loyalty"), processor),
                TerminalConfigKeys.refundPolicy to policyBundle(policy("refund.linked"), processor),
                TerminalConfigKeys.configurability to "PARTIAL", TerminalConfigKeys.supportability to "FULL"))
    }

    private fun store(): PersistableBundle {
        val (id, mid, name, address, postalCode, city, country) = setting("store").split(";")
        val acquirerStores = list("terminals").map { tid ->
            val (processor, _, sid) = setting("terminal.$tid").split(";")
            bundleOf(AcquirerStoreKeys.processor to processor, AcquirerStoreKeys.acquirerStoreId to sid, AcquirerStoreKeys.shared to false)
        }
        return bundleOf(StoreKeys.id to id.toLong(), StoreKeys.merchantId to mid, StoreKeys.name to name, StoreKeys.address to address,
                StoreKeys.postalCode to postalCode, StoreKeys.city to city, StoreKeys.country to country,
                StoreKeys.acquirerStores to listBundle(acquirerStores))
    }

    private operator fun <T> List<T>.component6() = this[5]
    private operator fun <T> List<T>.component7() = this[6]

    private fun capabilities(): PersistableBundle {
        val terminals = list("terminals").map { tid ->
            val (processor, atid, sid) = setting("terminal.$tid").split(";")
            bundleOf(TerminalConfigKeys.processor to processor, TerminalConfigKeys.terminalId to tid, TerminalConfigKeys.acquirerTerminalId to atid,
                    TerminalConfigKeys.acquirerStoreId to sid,
                    TerminalConfigKeys.supported to listBundle(applications("terminal.$tid.supported").map { it.bundle() }),
                    TerminalConfigKeys.configured to listBundle(applications("terminal.$tid.configured").map { it.bundle() })).also { policies(it, processor) }
        }
        val terminal = bundleOf(TerminalConfigKeys.configId to "CFG-" + setting("store").substringBefore(";"), TerminalConfigKeys.partnerId to setting("partner.id"),
                TerminalConfigKeys.ready to terminals.isNotEmpty(), TerminalConfigKeys.store to store(),
                TerminalConfigKeys.currencies to list("currencies").toTypedArray(), TerminalConfigKeys.acquirerTerminals to listBundle(terminals),
                TerminalConfigKeys.derived to false)
        policies(terminal, null)
        val actions = PersistableBundle()
        for (action in listOf("GetCapabilities", "PaymentTransaction", "LoyaltyTransaction", "RefundTransaction")) actions.putString(action, "FULL")
        return bundleOf(CapabilitiesKeys.appId to setting("app.id"), CapabilitiesKeys.app to setting("app.version"),
                CapabilitiesKeys.sdk to setting("sdk.version"), CapabilitiesKeys.sdkVersion to setting("sdk.code").toInt(),
                CapabilitiesKeys.compatibility to "FULL", CapabilitiesKeys.ready to terminals.isNotEmpty(), CapabilitiesKeys.authenticated to true,
                CapabilitiesKeys.configured to terminals.isNotEmpty(), CapabilitiesKeys.quarantined to false, CapabilitiesKeys.locked to false,
                CapabilitiesKeys.partnerId to setting("partner.id"), CapabilitiesKeys.privileges to list("privileges").toTypedArray(),
                CapabilitiesKeys.actions to actions, CapabilitiesKeys.locales to list("locales").toTypedArray(),
                CapabilitiesKeys.textIds to arrayOf("receipt.header", "receipt.footer"),
                CapabilitiesKeys.tippingVariants to list("tipping").toTypedArray(),
                CapabilitiesKeys.schemes to listBundle(schemes().map { schemeBundle(it)!! }),
                CapabilitiesKeys.defaultScheme to schemeBundle(schemes().firstOrNull()),
                CapabilitiesKeys.terminal to terminal)
    }
}
