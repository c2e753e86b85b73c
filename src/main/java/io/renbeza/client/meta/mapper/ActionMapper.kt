/*
 * Converts between the SDK's actions and results and the PersistableBundles exchanged with the
 * Renbeza app. Going out, actionBundle builds a request from bundleOf, moneyBundle and
 * schemeBundle. Coming in, parseCapabilities, parseCardData, parseLoyaltyToken, parseTransaction
 * and parseFailure read replies through Bundles, and itemsOf reads nested lists. Optional keys
 * fall back to null, false, an empty list or ClientCompatibility.NONE, while a missing required
 * key fails with a BundleMappingException naming that key. Card data and loyalty tokens that name
 * an acquirer terminal are resolved against Capabilities, so those must already be parsed.
 */
package io.renbeza.client.meta.mapper

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.AcquirerApplicationId
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.ApplicationId
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Dcc
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.SurchargePolicy
import io.renbeza.client.domain.Terminal
import io.renbeza.client.domain.Tip
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.bundle.BundleKey
import io.renbeza.client.meta.bundle.Bundles
import io.renbeza.client.meta.bundle.Protocol
import io.renbeza.client.meta.json.ErrorFailure
import io.renbeza.client.meta.json.ErrorInfo
import io.renbeza.client.meta.json.ErrorInfos
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.wire.keys.action.ActionKeys
import io.renbeza.client.meta.wire.keys.action.CapabilitiesKeys
import io.renbeza.client.meta.wire.keys.action.CardKeys
import io.renbeza.client.meta.wire.keys.action.PolicyKeys
import io.renbeza.client.meta.wire.keys.action.RequestKeys
import io.renbeza.client.meta.wire.keys.action.TerminalConfigKeys
import io.renbeza.client.meta.wire.keys.action.TransactionKeys
import io.renbeza.client.meta.wire.keys.config.MoneyKeys
import io.renbeza.client.meta.wire.keys.config.SchemeKeys
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.Tipping
import io.renbeza.client.transaction.TransactionRequestOptions
import java.math.BigDecimal
import java.util.Currency
import java.util.Date
import java.util.Locale

/** The actions the Renbeza app names in its capabilities, by their names. */
internal val ACTIONS: List<Class<out Action<*>>> = listOf(GetCapabilities::class.java, LoginRenbeza::class.java,
        ConfigureRenbeza::class.java, PaymentTransaction::class.java, LoyaltyTransaction::class.java, RefundTransaction::class.java)

/** The kind an action is submitted as; its result is capabilities for the config actions. */
internal fun kindOf(action: Action<*>): String = when (action) {
    is GetCapabilities -> "capabilities"
    is LoginRenbeza -> "login"
    is ConfigureRenbeza -> "configure"
    is LoyaltyTransaction -> "loyalty"
    is PaymentTransaction -> "payment"
    is RefundTransaction -> "refund"
    else -> throw IllegalArgumentException("Unknown action: ${action.javaClass.name}")
}

/**
 * Puts each non-null value under its key by its runtime type: enums as their name, arrays as
 * string arrays of each item's toString, nested bundles as they are. A null value leaves the key
 * out, so readers see it as absent. Any other type, such as a Double, fails with an
 * IllegalArgumentException naming the key.
 */
internal fun bundleOf(vararg values: Pair<BundleKey<*>, Any?>): PersistableBundle = PersistableBundle().apply {
    for ((key, value) in values) when (value) {
        null -> Unit
        is String -> putString(key.key, value)
        is Int -> putInt(key.key, value)
        is Long -> putLong(key.key, value)
        is Boolean -> putBoolean(key.key, value)
        is Enum<*> -> putString(key.key, value.name)
        is Array<*> -> putStringArray(key.key, value.map { it.toString() }.toTypedArray())
        is PersistableBundle -> putPersistableBundle(key.key, value)
        else -> throw IllegalArgumentException("${key.key}: ${value.javaClass.name}")
    }
}

/** A list bundle: the items under "0", "1", ... and their count under "s". */
internal fun listBundle(items: List<PersistableBundle>): PersistableBundle = PersistableBundle().apply {
    // Index keys start at 0 and run without gaps, which itemsOf relies on when it counts up to the
    // size under "s".
    items.forEachIndexed { i, item -> putPersistableBundle("$i", item) }
    putInt("s", items.size)
}

/**
 * Reads indices 0 until the count under "s". A null bundle or a missing count gives an empty list,
 * and an index with no bundle is dropped, so a count of 3 with "1" missing yields the items at 0
 * and 2. A count that is not an Int fails in Bundles.get.
 */
internal fun itemsOf(bundle: PersistableBundle?): List<PersistableBundle> =
        bundle?.let { b -> (0 until (Bundles.get(b, "s", Int::class.java) ?: 0)).mapNotNull { Bundles.at(b, it) } }.orEmpty()

/**
 * Writes the amount in minor units with its ISO 4217 code, the shape parseAmount reads back: 12.50
 * EUR goes out as 1250 and "EUR".
 */
internal fun moneyBundle(amount: Amount): PersistableBundle =
        bundleOf(MoneyKeys.amount to amount.minor, MoneyKeys.currency to amount.currency.currencyCode)

/**
 * Null in gives null out. A bundle missing either key fails with a BundleMappingException, and an
 * unknown currency code makes Currency.getInstance throw.
 */
internal fun parseAmount(data: PersistableBundle?, protocol: Protocol): Amount? = data?.let {
    Amount(Bundles.require(it, MoneyKeys.amount, protocol), Currency.getInstance(Bundles.require(it, MoneyKeys.currency, protocol)))
}

/**
 * A null scheme gives null, which bundleOf then leaves out of the request.
 */
internal fun schemeBundle(scheme: Scheme?): PersistableBundle? = scheme?.let { bundleOf(SchemeKeys.id to it.id, SchemeKeys.name to it.name) }

/** What the client submits: the action's kind, the client, the options and what the action asks for. */
internal fun actionBundle(kind: String, action: Action<*>, descriptor: Capabilities.Descriptor, vararg extra: Pair<BundleKey<*>, Any?>): PersistableBundle {
    val options: RequestOptions = action.options
    // The common fields come first, then the extra pairs. Compatibilities go out by enum name, and
    // null options are left out.
    val data = bundleOf(ActionKeys.kind to kind, ActionKeys.appId to descriptor.appId, ActionKeys.app to descriptor.app,
            ActionKeys.sdk to descriptor.sdk, ActionKeys.sdkVersion to descriptor.sdkVersion,
            ActionKeys.compatibility to options.compatibility, ActionKeys.supportability to options.supportability, *extra)
    // Only transaction options carry application ids and a card holder locale. These are put
    // directly, not through bundleOf, and the locale is sent as a language tag.
    if (options is TransactionRequestOptions) {
        options.applicationIds?.let { data.putStringArray(ActionKeys.applicationIds.key, it.toTypedArray()) }
        options.cardHolderLocale?.let { data.putString(ActionKeys.cardHolderLocale.key, it.toLanguageTag()) }
    }
    // putAll replaces any key already set, so payment and refund parameters win over an extra pair
    // of the same key. A null parameter is left out and does not clear such a pair.
    if (action is PaymentTransaction) {
        // the parameters are what the payment asks for
        val p = action.parameters
        data.putAll(bundleOf(ActionKeys.amount to moneyBundle(p.amount), ActionKeys.scheme to schemeBundle(p.scheme),
                ActionKeys.tipping to p.tipping?.variant, ActionKeys.employee to p.tipping?.employeeReference,
                ActionKeys.dcc to p.dcc.enabled, ActionKeys.dccCompatibility to p.dcc.compatibility,
                ActionKeys.dccSupportability to p.dcc.supportability, ActionKeys.surcharge to p.surcharge,
                ActionKeys.posReference to p.posReferenceNumber, ActionKeys.storeCard to p.storeCard,
                ActionKeys.processingUpdates to p.processingUpdates))
    } else if (action is RefundTransaction) {
        // Refunds send only their amount and DCC settings; other kinds of action add nothing here.
        val p = action.parameters
        data.putAll(bundleOf(ActionKeys.amount to moneyBundle(p.amount), ActionKeys.dcc to p.dcc.enabled,
                ActionKeys.dccCompatibility to p.dcc.compatibility, ActionKeys.dccSupportability to p.dcc.supportability))
    }
    return data
}

/**
 * An absent key gives null, which callers turn into NONE. A name that is not a ClientCompatibility
 * constant makes valueOf throw an IllegalArgumentException.
 */
private fun compatibility(data: PersistableBundle, key: BundleKey<String>): ClientCompatibility? =
        Bundles.get(data, key)?.let { ClientCompatibility.valueOf(it) }

private fun strings(data: PersistableBundle, key: BundleKey<Array<String>>): List<String> = Bundles.get(data, key)?.toList().orEmpty()

private fun parseApplication(data: PersistableBundle, protocol: Protocol, log: Logger?): ApplicationId =
        ApplicationId(Bundles.require(data, CardKeys.aid, protocol), Bundles.get(data, CardKeys.name),
                parseScheme(Bundles.get(data, CardKeys.scheme), protocol, log))

/**
 * An absent processor gives null; otherwise DomainParser parses the value.
 */
private fun processorOf(data: PersistableBundle): PaymentProcessor? = Bundles.get(data, PolicyKeys.processor)?.let { DomainParser.parse(it, PaymentProcessor::class.java) }

/**
 * Each policy bundle is required, so a terminal or acquirer terminal missing any of the five fails
 * with a BundleMappingException naming that policy's key.
 */
private fun policy(data: PersistableBundle, key: BundleKey<PersistableBundle>, protocol: Protocol) = Bundles.require(data, key, protocol)

/**
 * A terminal and each of its acquirer terminals read the same five policies and two
 * compatibilities from their own bundles, with the compatibilities defaulting to NONE.
 */
private fun parseTerminal(data: PersistableBundle, protocol: Protocol, log: Logger?): Terminal {
    // Each acquirer terminal needs a terminal id. Its supported and configured applications are
    // lists read by itemsOf, and each item there needs an aid.
    val acquirers = itemsOf(Bundles.get(data, TerminalConfigKeys.acquirerTerminals)).map { t ->
        AcquirerTerminal(DomainParser.parse(Bundles.get(t, TerminalConfigKeys.processor), PaymentProcessor::class.java),
                Bundles.require(t, TerminalConfigKeys.terminalId, protocol), Bundles.get(t, TerminalConfigKeys.acquirerTerminalId),
                Bundles.get(t, TerminalConfigKeys.acquirerStoreId),
                itemsOf(Bundles.get(t, TerminalConfigKeys.supported)).map { parseApplication(it, protocol, log) },
                itemsOf(Bundles.get(t, TerminalConfigKeys.configured)).map { parseApplication(it, protocol, log) },
                parseCancellationPolicy(t, protocol), parseDccPolicy(t, protocol), parseSurchargePolicy(t, protocol),
                parseLoyaltyPolicy(t, protocol), parseRefundPolicy(t, protocol),
                compatibility(t, TerminalConfigKeys.configurability) ?: ClientCompatibility.NONE,
                compatibility(t, TerminalConfigKeys.supportability) ?: ClientCompatibility.NONE)
    }
    // Timestamps are epoch milliseconds turned into Dates. Currency codes go into a LinkedHashSet,
    // which keeps the sent order and drops repeats, so ["EUR","CHF","EUR"] gives {EUR, CHF}. ready
    // and derived default to false.
    return Terminal(Bundles.get(data, TerminalConfigKeys.configId), Bundles.get(data, TerminalConfigKeys.partnerId),
            Bundles.get(data, TerminalConfigKeys.created)?.let { Date(it) }, Bundles.get(data, TerminalConfigKeys.changed)?.let { Date(it) },
            Bundles.get(data, TerminalConfigKeys.ready) ?: false, parseStore(Bundles.get(data, TerminalConfigKeys.store), protocol, log),
            strings(data, TerminalConfigKeys.currencies).map { Currency.getInstance(it) }.toCollection(LinkedHashSet()), acquirers,
            parseCancellationPolicy(data, protocol), parseDccPolicy(data, protocol), parseSurchargePolicy(data, protocol),
            parseLoyaltyPolicy(data, protocol), parseRefundPolicy(data, protocol),
            compatibility(data, TerminalConfigKeys.configurability) ?: ClientCompatibility.NONE,
            compatibility(data, TerminalConfigKeys.supportability) ?: ClientCompatibility.NONE,
            Bundles.get(data, TerminalConfigKeys.derived) ?: false)
}

/**
 * The deadline comes as "hours:minutes" text, so "22:30" gives Deadline(22, 30). Text without a
 * colon, or with a part that is not a number, throws while being split and parsed.
 */
private fun parseCancellationPolicy(data: PersistableBundle, protocol: Protocol) = policy(data, TerminalConfigKeys.cancellationPolicy, protocol).let { p ->
    CancellationPolicy(Bundles.get(p, PolicyKeys.derived) ?: false, processorOf(p), Bundles.get(p, PolicyKeys.latest)?.let { BatchType.valueOf(it) },
            Bundles.get(p, PolicyKeys.deadline)?.split(":")?.let { CancellationPolicy.Deadline(it[0].toInt(), it[1].toInt()) },
            Bundles.get(p, PolicyKeys.interval))
}

/**
 * As in the policies below, derived defaults to false, while the processor and support level stay
 * null when absent.
 */
private fun parseDccPolicy(data: PersistableBundle, protocol: Protocol) = policy(data, TerminalConfigKeys.dccPolicy, protocol).let { p ->
    DccPolicy(Bundles.get(p, PolicyKeys.derived) ?: false, processorOf(p), compatibility(p, PolicyKeys.supported))
}

/**
 * Besides support, the surcharge policy carries the confirmation setting, which is null when
 * absent.
 */
private fun parseSurchargePolicy(data: PersistableBundle, protocol: Protocol) = policy(data, TerminalConfigKeys.surchargePolicy, protocol).let { p ->
    SurchargePolicy(Bundles.get(p, PolicyKeys.derived) ?: false, processorOf(p), compatibility(p, PolicyKeys.supported), Bundles.get(p, PolicyKeys.confirmation))
}

private fun parseLoyaltyPolicy(data: PersistableBundle, protocol: Protocol) = policy(data, TerminalConfigKeys.loyaltyPolicy, protocol).let { p ->
    LoyaltyPolicy(Bundles.get(p, PolicyKeys.derived) ?: false, processorOf(p), compatibility(p, PolicyKeys.supported))
}

private fun parseRefundPolicy(data: PersistableBundle, protocol: Protocol) = policy(data, TerminalConfigKeys.refundPolicy, protocol).let { p ->
    RefundPolicy(Bundles.get(p, PolicyKeys.derived) ?: false, processorOf(p), compatibility(p, PolicyKeys.supported))
}

internal fun parseCapabilities(data: PersistableBundle, protocol: Protocol, log: Logger?): Capabilities {
    val actions = Bundles.get(data, CapabilitiesKeys.actions)
    val supported = LinkedHashMap<Class<out Action<*>>, ClientCompatibility>()
    // Only the classes in ACTIONS are looked up, by simple name, so other entries are ignored and
    // the map follows the order of ACTIONS. For example, an entry "RefundTransaction" = "NONE"
    // gives RefundTransaction mapped to NONE. getString gives null for a value that is not a
    // string, so such an entry is skipped.
    ACTIONS.forEach { type -> actions?.getString(type.simpleName)?.let { supported[type] = ClientCompatibility.valueOf(it) } }
    // Scheme items that parseScheme maps to null are dropped.
    val schemes = itemsOf(Bundles.get(data, CapabilitiesKeys.schemes)).mapNotNull { parseScheme(it, protocol, log) }
    // The four descriptor keys are required. Readiness flags default to false, locales come from
    // language tags, tipping variants from enum names, and the terminal is parsed only when sent.
    return Capabilities(
            Capabilities.Descriptor(Bundles.require(data, CapabilitiesKeys.appId, protocol), Bundles.require(data, CapabilitiesKeys.app, protocol),
                    Bundles.require(data, CapabilitiesKeys.sdk, protocol), Bundles.require(data, CapabilitiesKeys.sdkVersion, protocol)),
            compatibility(data, CapabilitiesKeys.compatibility) ?: ClientCompatibility.NONE,
            Capabilities.Readiness(Bundles.get(data, CapabilitiesKeys.ready) ?: false, Bundles.get(data, CapabilitiesKeys.authenticated) ?: false,
                    Bundles.get(data, CapabilitiesKeys.configured) ?: false, Bundles.get(data, CapabilitiesKeys.quarantined) ?: false,
                    Bundles.get(data, CapabilitiesKeys.locked) ?: false),
            Bundles.get(data, CapabilitiesKeys.partnerId), strings(data, CapabilitiesKeys.privileges), supported,
            strings(data, CapabilitiesKeys.locales).map { Locale.forLanguageTag(it) }, strings(data, CapabilitiesKeys.textIds),
            strings(data, CapabilitiesKeys.tippingVariants).map { Tipping.Variant.valueOf(it) }, schemes,
            parseScheme(Bundles.get(data, CapabilitiesKeys.defaultScheme), protocol, log),
            Bundles.get(data, CapabilitiesKeys.terminal)?.let { parseTerminal(it, protocol, log) })
}

/** The card application of the acquirer terminal the Renbeza app names, as the capabilities know it. */
private fun acquirerAid(data: PersistableBundle, application: ApplicationId, capabilities: Capabilities?, protocol: Protocol): AcquirerApplicationId? {
    // A bundle that names no acquirer terminal gives null, and each caller decides whether that is
    // allowed.
    val tid = Bundles.get(data, CardKeys.terminalId) ?: return null
    // A named terminal must be among the acquirer terminals in the capabilities. With no
    // capabilities, no terminal or no matching id, this fails at the terminal id's path.
    val terminal = capabilities?.terminal?.acquirerTerminals?.firstOrNull { it.terminalId == tid }
            ?: throw BundleMappingExceptionOf(protocol, data, CardKeys.terminalId.key)
    // The terminal's configured entry for the application's aid wins; failing that, a new one
    // pairs the application with the terminal.
    return terminal.configuredApplicationIds[application.aid] ?: AcquirerApplicationId(application, terminal)
}

/**
 * Named like a constructor, so the naming warning is suppressed; it builds the exception with no
 * cause.
 */
@Suppress("FunctionName")
private fun BundleMappingExceptionOf(protocol: Protocol, data: PersistableBundle, path: String) =
        io.renbeza.client.meta.bundle.BundleMappingException(protocol, data, path, null)

/**
 * Card data needs an application and a named acquirer terminal; the scheme, partial PAN, currency
 * and locales are optional.
 */
internal fun parseCardData(data: PersistableBundle, capabilities: Capabilities?, protocol: Protocol, log: Logger?): CardData {
    val application = parseApplication(Bundles.require(data, CardKeys.application, protocol), protocol, log)
    // Each entry pairs a card locale with the locale supported for it, written as
    // "card=supported": "de-CH=de" gives de-CH to de, and "fr=" gives fr to null.
    val locales = Bundles.get(data, CardKeys.locales)?.associate {
        // limit = 2 keeps any later "=" in the second part. An entry without "=" has only one part
        // and fails on the destructuring.
        val (card, supported) = it.split("=", limit = 2)
        Locale.forLanguageTag(card) to supported.takeIf { s -> s.isNotEmpty() }?.let { s -> Locale.forLanguageTag(s) }
    }
    // A missing terminal id makes acquirerAid give null, so here that case fails at the terminal
    // id's path.
    return CardData(application, acquirerAid(data, application, capabilities, protocol)
            ?: throw BundleMappingExceptionOf(protocol, data, CardKeys.terminalId.key),
            parseScheme(Bundles.get(data, CardKeys.scheme), protocol, log), Bundles.get(data, CardKeys.partialPan),
            Bundles.get(data, CardKeys.currency)?.let { Currency.getInstance(it) }, locales)
}

/**
 * Unlike card data, a loyalty token needs only the token itself: no application and no terminal
 * are required.
 */
internal fun parseLoyaltyToken(data: PersistableBundle, capabilities: Capabilities?, protocol: Protocol, log: Logger?): LoyaltyToken {
    // The acquirer application is looked up only when an application was sent, and it stays null
    // when no terminal is named.
    val application = Bundles.get(data, CardKeys.application)?.let { parseApplication(it, protocol, log) }
    return LoyaltyToken(Bundles.require(data, CardKeys.token, protocol), parseScheme(Bundles.get(data, CardKeys.scheme), protocol, log),
            Bundles.get(data, CardKeys.partialPan), application, application?.let { acquirerAid(data, it, capabilities, protocol) })
}

/**
 * Id, type and amount are required, and the type name must be a TransactionType constant. A tip
 * exists only when a tip amount is sent. DCC exists only when a DCC amount is sent, and then its
 * rate is required and turned into a BigDecimal. A card token without a provider gets "N/A", and a
 * missing creation time takes the device clock at parse time.
 */
internal fun parseTransaction(data: PersistableBundle, capabilities: Capabilities?, protocol: Protocol, log: Logger?): Transaction {
    // The amount bundle is required, and parseAmount gives null only for a null bundle, so the !!
    // never trips here.
    val amount = parseAmount(Bundles.require(data, TransactionKeys.amount, protocol), protocol)!!
    return Transaction(Bundles.require(data, TransactionKeys.id, protocol), TransactionType.valueOf(Bundles.require(data, TransactionKeys.type, protocol)),
            amount, parseAmount(Bundles.get(data, TransactionKeys.tip), protocol)?.let { Tip(it, Bundles.get(data, TransactionKeys.employee)) },
            Bundles.get(data, TransactionKeys.surcharge),
            parseAmount(Bundles.get(data, TransactionKeys.dccAmount), protocol)?.let { Dcc(it, BigDecimal(Bundles.require(data, TransactionKeys.dccRate, protocol))) },
            parseScheme(Bundles.get(data, TransactionKeys.scheme), protocol, log),
            Bundles.get(data, TransactionKeys.application)?.let { parseApplication(it, protocol, log) },
            parseStore(Bundles.get(data, TransactionKeys.store), protocol, log),
            Bundles.get(data, TransactionKeys.loyaltyToken)?.let { parseLoyaltyToken(it, capabilities, protocol, log) },
            Bundles.get(data, TransactionKeys.cardToken)?.let { CardToken(it, PaymentServiceProvider(Bundles.get(data, TransactionKeys.provider) ?: "N/A", null)) },
            Bundles.get(data, TransactionKeys.cardStored) ?: false, Bundles.get(data, TransactionKeys.posReference),
            Date(Bundles.get(data, TransactionKeys.created) ?: System.currentTimeMillis()))
}

/**
 * The failure the Renbeza app sent: its code and tier (APP when not named), message, detailed code
 * and the processor's or app's failure message.
 */
internal fun parseFailure(data: PersistableBundle, protocol: Protocol): Failure {
    // An unnamed tier falls back to APP; a name that is not a Tier constant makes valueOf throw.
    val origin = Bundles.get(data, RequestKeys.origin)?.let { Tier.valueOf(it) } ?: Tier.APP
    val primary = ErrorInfo(Bundles.require(data, RequestKeys.code, protocol), origin, Bundles.get(data, RequestKeys.message))
    // The detailed error carries only a code and shares the primary error's tier.
    val detailed = Bundles.get(data, RequestKeys.detailedCode)?.let { ErrorInfo(it, origin) }
    // ErrorFailure takes its code, message and tier from the primary error and its detailed code
    // from the second error.
    return ErrorFailure(ErrorInfos(primary, detailed), Bundles.get(data, RequestKeys.failureMessage))
}
