package io.renbeza.client.meta.wire.keys.action

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey

/**
 * The data bundle of every message between the client and the Renbeza app.
 */
object MessageKeys {
    val body = BundleKey("body", PersistableBundle::class.java)
}

/**
 * The keys of a submitted action: its kind, the client's descriptor, the request options and what
 * the action asks for (amounts and currencies as MoneyKeys bundles, schemes as SchemeKeys bundles;
 * an absent flag leaves it to the Renbeza app).
 */
object ActionKeys {
    val kind = BundleKey("kind", String::class.java)
    val appId = BundleKey("appId", String::class.java)
    val app = BundleKey("app", String::class.java)
    val sdk = BundleKey("sdk", String::class.java)
    val sdkVersion = BundleKey("sdkVersion", Int::class.java)
    val compatibility = BundleKey("compatibility", String::class.java)
    val supportability = BundleKey("supportability", String::class.java)
    val applicationIds = BundleKey("applicationIds", Array<String>::class.java)
    val cardHolderLocale = BundleKey("cardHolderLocale", String::class.java)
    val amount = BundleKey("amount", PersistableBundle::class.java)
    val scheme = BundleKey("scheme", PersistableBundle::class.java)
    val tipping = BundleKey("tipping", String::class.java)
    val employee = BundleKey("employee", String::class.java)
    val dcc = BundleKey("dcc", Boolean::class.java)
    val dccCompatibility = BundleKey("dccCompatibility", String::class.java)
    val dccSupportability = BundleKey("dccSupportability", String::class.java)
    val surcharge = BundleKey("surcharge", Boolean::class.java)
    val posReference = BundleKey("posReference", String::class.java)
    val storeCard = BundleKey("storeCard", String::class.java)
    val processingUpdates = BundleKey("processingUpdates", Boolean::class.java)
    /** The transaction a reversal reverses. */
    val transactionId = BundleKey("transactionId", String::class.java)
    /** The request whose transaction a lookup asks for. */
    val lookupId = BundleKey("lookupId", String::class.java)
}

/**
 * The keys of what the Renbeza app sends about a request: its id, a processing update, the
 * transaction type, and a failure's codes and texts.
 */
object RequestKeys {
    val requestId = BundleKey("requestId", String::class.java)
    val update = BundleKey("update", String::class.java)
    val type = BundleKey("type", String::class.java)
    val code = BundleKey("code", Int::class.java)
    val origin = BundleKey("origin", String::class.java)
    val message = BundleKey("message", String::class.java)
    val failureMessage = BundleKey("failureMessage", String::class.java)
    val detailedCode = BundleKey("detailedCode", Int::class.java)
}

/**
 * The keys of a card application (scheme as a SchemeKeys bundle), of card data and of a loyalty
 * token; the acquirer terminal is named by its terminal id.
 */
object CardKeys {
    val aid = BundleKey("aid", String::class.java)
    val name = BundleKey("name", String::class.java)
    val scheme = BundleKey("scheme", PersistableBundle::class.java)
    val application = BundleKey("application", PersistableBundle::class.java)
    val terminalId = BundleKey("tid", String::class.java)
    val partialPan = BundleKey("pan", String::class.java)
    val currency = BundleKey("currency", String::class.java)
    /** The card's locales in its order, each "locale=supported locale" (nothing after "=": none). */
    val locales = BundleKey("locales", Array<String>::class.java)
    val token = BundleKey("token", String::class.java)
}

/**
 * The keys of a transaction.
 */
object TransactionKeys {
    val id = BundleKey("id", String::class.java)
    val type = BundleKey("type", String::class.java)
    val amount = BundleKey("amount", PersistableBundle::class.java)
    val tip = BundleKey("tip", PersistableBundle::class.java)
    val employee = BundleKey("employee", String::class.java)
    val surcharge = BundleKey("surcharge", Long::class.java)
    val dccAmount = BundleKey("dccAmount", PersistableBundle::class.java)
    val dccRate = BundleKey("dccRate", String::class.java)
    val scheme = BundleKey("scheme", PersistableBundle::class.java)
    val application = BundleKey("application", PersistableBundle::class.java)
    val store = BundleKey("store", PersistableBundle::class.java)
    val loyaltyToken = BundleKey("loyaltyToken", PersistableBundle::class.java)
    val cardToken = BundleKey("cardToken", String::class.java)
    val provider = BundleKey("provider", String::class.java)
    val cardStored = BundleKey("cardStored", Boolean::class.java)
    val posReference = BundleKey("posReference", String::class.java)
    val created = BundleKey("created", Long::class.java)
}

/**
 * The keys of the Renbeza app's capabilities and its terminal. Lists (schemes, acquirer
 * terminals, applications) are list bundles; a policy is a bundle of PolicyKeys.
 */
object CapabilitiesKeys {
    val appId = BundleKey("appId", String::class.java)
    val app = BundleKey("app", String::class.java)
    val sdk = BundleKey("sdk", String::class.java)
    val sdkVersion = BundleKey("sdkVersion", Int::class.java)
    val compatibility = BundleKey("compatibility", String::class.java)
    val ready = BundleKey("ready", Boolean::class.java)
    val authenticated = BundleKey("authenticated", Boolean::class.java)
    val configured = BundleKey("configured", Boolean::class.java)
    val quarantined = BundleKey("quarantined", Boolean::class.java)
    val locked = BundleKey("locked", Boolean::class.java)
    val partnerId = BundleKey("partnerId", String::class.java)
    val privileges = BundleKey("privileges", Array<String>::class.java)
    /** The supported actions by name, each with its compatibility. */
    val actions = BundleKey("actions", PersistableBundle::class.java)
    val locales = BundleKey("locales", Array<String>::class.java)
    val textIds = BundleKey("textIds", Array<String>::class.java)
    val tippingVariants = BundleKey("tippingVariants", Array<String>::class.java)
    val schemes = BundleKey("schemes", PersistableBundle::class.java)
    val defaultScheme = BundleKey("defaultScheme", PersistableBundle::class.java)
    val terminal = BundleKey("terminal", PersistableBundle::class.java)
}

object TerminalConfigKeys {
    val configId = BundleKey("configId", String::class.java)
    val partnerId = BundleKey("partnerId", String::class.java)
    val created = BundleKey("created", Long::class.java)
    val changed = BundleKey("changed", Long::class.java)
    val ready = BundleKey("ready", Boolean::class.java)
    val store = BundleKey("store", PersistableBundle::class.java)
    val currencies = BundleKey("currencies", Array<String>::class.java)
    val acquirerTerminals = BundleKey("acquirerTerminals", PersistableBundle::class.java)
    val processor = BundleKey("processor", String::class.java)
    val terminalId = BundleKey("tid", String::class.java)
    val acquirerTerminalId = BundleKey("atid", String::class.java)
    val acquirerStoreId = BundleKey("sid", String::class.java)
    val supported = BundleKey("supported", PersistableBundle::class.java)
    val configured = BundleKey("configured", PersistableBundle::class.java)
    val cancellationPolicy = BundleKey("cancellationPolicy", PersistableBundle::class.java)
    val dccPolicy = BundleKey("dccPolicy", PersistableBundle::class.java)
    val surchargePolicy = BundleKey("surchargePolicy", PersistableBundle::class.java)
    val loyaltyPolicy = BundleKey("loyaltyPolicy", PersistableBundle::class.java)
    val refundPolicy = BundleKey("refundPolicy", PersistableBundle::class.java)
    val configurability = BundleKey("configurability", String::class.java)
    val supportability = BundleKey("supportability", String::class.java)
    val derived = BundleKey("derived", Boolean::class.java)
}

/**
 * The keys of a policy: derived, its processor, how far it is supported (refund: linked), the
 * surcharge's card holder confirmation, the cancellation's latest batch, deadline ("HH:mm") and
 * interval.
 */
object PolicyKeys {
    val derived = BundleKey("derived", Boolean::class.java)
    val processor = BundleKey("processor", String::class.java)
    val supported = BundleKey("supported", String::class.java)
    val confirmation = BundleKey("confirmation", Boolean::class.java)
    val latest = BundleKey("latest", String::class.java)
    val deadline = BundleKey("deadline", String::class.java)
    val interval = BundleKey("interval", Int::class.java)
}
