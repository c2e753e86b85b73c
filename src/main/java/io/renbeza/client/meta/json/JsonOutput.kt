/*
 * Serializes values to JSON text by hand, collecting fields in one StringBuilder. addField and
 * appendField render each field through writeValue, which picks a format by the value's runtime
 * type and recurses for nested objects, collections, maps and bundles. The first field opens the
 * object with a brace, later fields are led by a comma, and build closes the object at the end.
 * When writeValue renders a value as an empty string, the builder stays unchanged, and that is how
 * appendField reports whether a field was written.
 */
package io.renbeza.client.meta.json

import android.content.ComponentName
import android.os.PersistableBundle
import io.renbeza.client.ClientUtil
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.SurchargePolicy
import io.renbeza.client.domain.Tip
import io.renbeza.client.meta.common.Named
import io.renbeza.client.meta.common.StepResult
import io.renbeza.client.meta.common.TimeSync
import io.renbeza.client.meta.data.values.NameValue
import io.renbeza.client.meta.messaging.chunks.ChunkInfo
import io.renbeza.client.meta.payment.ProcessorAccount
import io.renbeza.client.meta.payment.SchemeToken
import io.renbeza.client.meta.util.JsonStrings
import java.util.ConcurrentModificationException
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Output of the JSON kind whose declared type defaults to the plain JSON type. Passing in a
 * builder makes the fields append to text the caller already holds.
 */
class JsonOutput(
    type: OutputType<String> = OutputTypes.JSON,
    json: StringBuilder? = null
) : AbstractOutput<String>(OutputTypes.JSON, type) {

    /**
     * Holds the object text written so far, without the closing brace that only build adds. It is
     * a plain field, so callers can read or share the builder directly.
     */
    @JvmField
    val json: StringBuilder = json ?: StringBuilder()

    /**
     * When the inherited count is zero, the prefix is the opening brace, so the first field starts
     * the object. CharSequence values ask for quoting, and retry starts as false.
     */
    override fun addField(name: String, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean =
        appendField(name, value, if (count == 0) "{" else ",", value is CharSequence, ifNull, alternate, false)

    /**
     * The copy keeps the output type but gets a fresh empty builder because no builder is passed
     * on, so no written fields carry over.
     */
    override fun copy(): JsonOutput = JsonOutput(type)

    /**
     * Renders elements in order through writeValue, passing each index and putting a comma before
     * every element after the first; listOf(1, "a") gives [1,"a"]. Elements use writeValue's
     * default ifNull, so a null element is written as null.
     */
    fun writeIterable(value: Iterable<*>, ifNull: Boolean, alternate: Boolean): CharSequence? {
        val sb = StringBuilder("[")
        value.forEachIndexed { index, element ->
            sb.append(writeValue(null, element, alternate, index, if (index == 0) "" else ","))
        }
        // A length of one means only the opening bracket is present. An empty iterable then yields
        // null when ifNull is false, which callers turn into an omitted field, and [] otherwise.
        if (sb.length <= 1 && !ifNull) return null
        sb.append(']')
        return sb
    }

    /**
     * Returns one JSON fragment led by prefix and, when name is given, by the quoted name and a
     * colon. An empty return, with neither prefix nor name, means the value is omitted. This
     * happens when ifNull is false and the value is null, an unavailable String, or an empty
     * collection, array, map or bundle.
     */
    fun writeValue(
        name: String?,
        valueAny: Any?,
        alternate: Boolean = false,
        index: Int? = null,
        prefix: String = ",",
        quote: Boolean = valueAny is CharSequence,
        ifNull: Boolean = true
    ): String {
        // Branch order matters here. JsonSource, AbstractOutput and Output are checked before the
        // concrete types, and String comes before CharSequence so unavailable strings get their
        // own handling.
        val value = when (valueAny) {
            null -> {
                // With ifNull false, a null value drops the whole field, name included. Otherwise
                // it is written as the literal null.
                if (!ifNull) return ""
                "null"
            }
            is String -> {
                // An unavailable string is put between quotes as it stands, without JsonStrings
                // escaping, or dropped when ifNull is false. Other strings are escaped by
                // JsonStrings.quote.
                if (ClientUtil.notAvailable(valueAny)) {
                    if (!ifNull) return ""
                    "\"$valueAny\""
                } else JsonStrings.quote(valueAny)
            }
            is JsonSource -> writeSource(valueAny, alternate, index).text()
            is AbstractOutput<*> -> writeValue(null, valueAny.content(), alternate, index, "")
            is Output -> valueAny.toOutput(outputType, alternate, index)
            is Throwable -> writeValue(null, valueAny.toString(), alternate, index, "", true, ifNull)
            is Country -> {
                // numeric stays unquoted as a JSON number. language is nested through writeValue
                // with an empty prefix, as every nested value here is, so no stray comma or brace
                // ends up inside the object.
                var country = """{"alpha2":"${valueAny.getAlpha2()}","alpha3":"${valueAny.getAlpha3()}","numeric":${valueAny.getNumeric()}"""
                country += ""","language":${writeValue(null, valueAny.language, prefix="")}"""
                // display is inherited. When it returns null the object closes without a display
                // field; otherwise the escaped display text is added before the closing brace.
                country = display(valueAny)?.let { "$country,\"display\":${JsonStrings.quote(it)}}" } ?: "$country}"
                country
            }
            is Currency -> {
                var currency = """{"code":"${valueAny.getCurrencyCode()}""""
                currency += ""","numeric":${valueAny.getNumericCode()}"""
                currency = display(valueAny)?.let { "$currency,\"display\":${JsonStrings.quote(it)}}"} ?: "$currency}"
                currency
            }
            is Date -> {
                var date = "{"
                // time is in epoch milliseconds. The same instant is also given as UTC text
                // through TimeSync.utcFormat and as Date.toString, which uses the default zone.
                date += "\"time\":${valueAny.time}"
                date += ",\"timeUtc\":\"${TimeSync.utcFormat.format(valueAny)}\""
                date += ",\"timeLocal\":${JsonStrings.quote(valueAny.toString())}"
                date = display(valueAny)?.let { "$date,\"display\":${JsonStrings.quote(it)}}"} ?: "$date}"
                date
            }
            is TimeZone -> {
                var timeZone = "{\"id\":\"${valueAny.id}\""
                timeZone += ",\"observesDaylightTime\":" + valueAny.observesDaylightTime()
                timeZone = display(valueAny)?.let { "$timeZone,\"display\":${JsonStrings.quote(it)}}"} ?: "$timeZone}"
                timeZone
            }
            is Amount -> {
                // value is the amount in minor units as a bare number, and the currency is
                // rendered by its own writeValue branch.
                var amount ="{\"value\":${valueAny.getMinor()}"
                amount += ",\"currency\":${writeValue(null, valueAny.getCurrency(),prefix = "")}"
                // Here the display text is placed between quotes as returned, without
                // JsonStrings.quote.
                amount = display(valueAny)?.let { "$amount,\"display\":\"$it\"}"} ?: "$amount}"
                amount
            }
            is Tip -> {
                var tip = "{\"amount\":${writeValue(null, valueAny.getAmount(), prefix = "")}"
                // employeeReference is added only when present; otherwise the object closes right
                // after amount.
                tip = valueAny.getEmployeeReference()?.let { tip + ",\"employeeReference\":${JsonStrings.quote(it)}}"} ?: "$tip}"
                tip
            }
            is ProcessorAccount -> {
                // The id, when available, is written as a leading field
                var account = "{" + ClientUtil.ifAvailable(valueAny.id) { "\"id\":\"$it\"," }.orEmpty() + "\"processor\":\"${valueAny.processor}\""
                // name is written only when it is available and differs from the processor's own
                // name, so the processor name is not repeated.
                if (ClientUtil.available(valueAny.name) && valueAny.name != valueAny.processor.name) account += ",\"name\":\"${valueAny.name}\""
                if (ClientUtil.available(valueAny.acquirerTerminalId)) account += ",\"acquirerTerminalId\":\"${valueAny.acquirerTerminalId}\""
                if (ClientUtil.available(valueAny.acquirerStoreId)) account += ",\"acquirerStoreId\":\"${valueAny.acquirerStoreId}\""
                account + "}"
            }
            is DccPolicy -> {
                // A null supported value goes through the template as the bare word null, which is
                // valid JSON, while a present value is quoted. processor appears only in alternate
                // output. The other policy branches follow the same pattern.
                var dp = "{\"derived\":${valueAny.getDerived()},\"supported\":${valueAny.getSupported()?.let { "\"$it\"" }}"
                if (alternate && valueAny.getProcessor() != null) dp += ",\"processor\":\"${valueAny.getProcessor()}" + '"'
                dp + '}'
            }
            is SurchargePolicy -> {
                var dp = "{\"derived\":${valueAny.getDerived()},\"supported\":${valueAny.getSupported()?.let { "\"$it\"" }}"
                if (valueAny.getCardHolderConfirmation() != null) dp += ",\"cardHolderConfirmation\":${writeValue(null, valueAny.getCardHolderConfirmation(), prefix = "")}"
                if (alternate && valueAny.getProcessor() != null) dp += ",\"processor\":\"${valueAny.getProcessor()}" + '"'
                dp + '}'
            }
            is LoyaltyPolicy -> {
                var dp = "{\"derived\":${valueAny.getDerived()},\"supported\":${valueAny.getSupported()?.let { "\"$it\"" }}"
                if (alternate && valueAny.getProcessor() != null) dp += ",\"processor\":\"${valueAny.getProcessor()}" + '"'
                dp + '}'
            }
            is RefundPolicy -> {
                var dp = "{\"derived\":${valueAny.getDerived()},\"linked\":${valueAny.getLinked()?.let { "\"$it\"" }}"
                if (alternate && valueAny.getProcessor() != null) dp += ",\"processor\":\"${valueAny.getProcessor()}" + '"'
                dp + '}'
            }
            is CancellationPolicy -> {
                var cp = "{\"derived\":${valueAny.getDerived()},\"latest\":${valueAny.getLatest()?.let { "\"$it\"" }}"
                // deadline goes through the Deadline branch and becomes an object with hour and
                // minute. interval is written as a bare number.
                if (valueAny.getDeadline() != null) cp += ",\"deadline\":${writeValue(null, valueAny.getDeadline(), prefix = "")}"
                if (valueAny.getInterval() != null) cp += ",\"interval\":${valueAny.getInterval()}"
                if (alternate && valueAny.getProcessor() != null) cp += ",\"processor\":\"${valueAny.getProcessor()}\""
                cp + '}'
            }
            is CancellationPolicy.Deadline -> "{\"hour\":${valueAny.hour},\"minute\":${valueAny.minute}}"
            is BatchType -> '"' + valueAny.toString() + '"'
            is ChunkInfo -> {
                "{\"chunk\":${valueAny.chunk},\"start\":${valueAny.start},\"end\":${valueAny.end},\"last\":${valueAny.last},\"capped\":${valueAny.capped}}"
            }
            is StepResult -> {
                // unexpected and main are written only when true, so a false flag is absent rather
                // than false.
                var sr = "{\"id\":${valueAny.getId()},\"name\":${writeValue(null, valueAny.getName(), prefix = "")}"
                if (valueAny.getUnexpected()) sr += ",\"unexpected\":true"
                if (valueAny.getMain()) sr += ",\"main\":true"
                sr + "}"
            }
            is Scheme -> {
                var scheme = "{\"id\":${valueAny.id}"
                if (!ClientUtil.notAvailable(valueAny.getName())) scheme += ",\"name\":\"${valueAny.getName()}\""
                scheme + "}"
            }
            is TimeSync -> {
                // Server, device and estimated times are wrapped in Date, so each comes out as a
                // full object with time, timeUtc and timeLocal. skew is a bare number.
                val server = writeValue(null, Date(valueAny.getServerTime()), prefix = "")
                val device = writeValue(null, Date(valueAny.getDeviceTime()), prefix = "")
                val local = writeValue(null, Date(valueAny.estimated()), prefix = "")
                val timeZone = writeValue(null, valueAny.getTimeZone(), prefix = "")
                "{\"server\":$server" +
                        ",\"device\":$device" +
                        ",\"estimated\":$local" +
                        ",\"timeZone\":$timeZone" +
                        ",\"skew\":${valueAny.skew()}" +
                        "}"
            }
            is RenbezaTargetApp -> {
                var targetApp = """{"packageName":"${valueAny.packageName}""""
                targetApp += ",\"target\":\"" + valueAny.target + "\""
                targetApp += ",\"app\":\"" + valueAny.app + "\""
                // name and variant are written together, and only when variant is available.
                if (!ClientUtil.notAvailable(valueAny.variant)) {
                    targetApp += ",\"name\":\"" + valueAny.name + "\""
                    targetApp += ",\"variant\":\"" + valueAny.variant + "\""
                }
                targetApp + "}"
            }
            is Locale -> "{" + "\"country\":\"" + valueAny.country + "\"" + ",\"language\":\"" + valueAny.language + "\"}"
            is NameValue -> when (val entryName = valueAny.name) {
                // If neither part is present the result is null; otherwise each present part is
                // added. The value is turned into a string and escaped, while the name is put
                // between quotes as it stands.
                null -> when (val entryValue = valueAny.value) {
                    null -> "null"
                    else -> "{" + "\"value\":" + JsonStrings.quote(entryValue.toString()) + "}"
                }
                else -> when (val entryValue = valueAny.value) {
                    null -> "{" + "\"name\":\"" + entryName + "\"}"
                    else -> "{" + "\"name\":\"" + entryName + "\"" + ",\"value\":" + JsonStrings.quote(entryValue.toString()) + "}"
                }
            }
            is PaymentServiceProvider -> {
                var psp = "{" + "\"id\":\"${valueAny.id}\""
                if (!ClientUtil.notAvailable(valueAny.getName())) psp += ",\"name\":\"" + valueAny.name + "\""
                psp + "}"
            }
            is CardToken -> {
                var cp = """{"token":"${valueAny.getToken()}""""
                cp += ",\"provider\":" + writeValue(null, valueAny.getProvider(), prefix = "")
                cp + "}"
            }
            is SchemeToken -> {
                var cp = """{"token":"${valueAny.getToken()}""""
                cp += ",\"scheme\":" + writeValue(null, valueAny.getScheme(), prefix = "")
                cp + "}"
            }
            is Pair<*, *> -> {
                val first = valueAny.first
                val second = valueAny.second
                // Each non-null half is rendered recursively. Pair("a", 1) gives
                // {"name":"a","value":1}, Pair(null, 1) gives {"value":1}, and Pair(null, null)
                // gives null.
                val namePart = if (first == null) null else '"' + "name" + '"' + ':' + writeValue(null, first, prefix = "")
                val valuePart = if (second == null) null else '"' + "value" + '"' + ':' + writeValue(null, second, prefix = "")
                when {
                    first == null -> if (second == null) "null" else "{" + valuePart + "}"
                    second == null -> "{" + namePart + "}"
                    else -> "{" + namePart + ',' + valuePart + "}"
                }
            }
            is ComponentName -> "{\"packageName\":\"" + valueAny.packageName + "\"" + ",\"className\":\"" + valueAny.className + "\"" + '}'
            is Named -> '"' + valueAny.name + '"'
            is Enum<*> -> '"' + valueAny.name + '"'
            is Class<*> -> '"' + valueAny.name + '"'
            is Collection<*> -> writeIterable(valueAny, ifNull, alternate) ?: return ""
            is Array<*> -> writeIterable(valueAny.asList(), ifNull, alternate) ?: return ""
            is IntArray -> writeIterable(valueAny.asList(), ifNull, alternate) ?: return ""
            is LongArray -> writeIterable(valueAny.asList(), ifNull, alternate) ?: return ""
            is ByteArray -> writeIterable(valueAny.asList(), ifNull, alternate) ?: return ""
            is ShortArray -> writeIterable(valueAny.asList(), ifNull, alternate) ?: return ""
            is DoubleArray -> writeIterable(valueAny.asList(), ifNull, alternate) ?: return ""
            is CharArray -> writeIterable(valueAny.asList(), ifNull, alternate) ?: return ""
            is BooleanArray -> writeIterable(valueAny.asList(), ifNull, alternate) ?: return ""
            is Map<*,*> -> {
                // Entries become fields named by each key's toString. The count++ inside the
                // argument gives the first entry the opening brace and later ones a comma, so
                // mapOf("a" to 1, "b" to null) gives {"a":1,"b":null}.
                val sb = StringBuilder()
                var count = 0
                valueAny.entries.forEach {
                    val k = it.key.toString()
                    val v = it.value
                    sb.append(writeValue(k, v, alternate, count, if (count++ == 0) "{" else ","))
                }
                // An empty builder means there were no entries, so the value is dropped when
                // ifNull is false and written as {} otherwise. In the other case only the closing
                // brace is still missing.
                if (sb.isEmpty()) {
                    if (!ifNull) return ""
                    sb.append("{}")
                } else sb.append('}')
            }
            is PersistableBundle -> {
                // Bundle keys are handled like map keys, with each value read through the bundle's
                // get.
                val sb = StringBuilder()
                var count = 0
                valueAny.keySet().forEach {
                    sb.append(writeValue(it, valueAny[it], alternate, count, if (count++ == 0) "{" else ","))
                }
                if (sb.isEmpty()) {
                    if (!ifNull) return ""
                    sb.append("{}")
                } else sb.append('}')
            }
            is CharSequence -> JsonStrings.quote(valueAny)
            else -> {
                // quote is true here only when the caller asked for it, since CharSequence values
                // never reach this branch. Numbers and booleans therefore come out bare, such as
                // 42 or true.
                if (quote) "\"$valueAny\"" else valueAny.toString()
            }
        }
        // The name is placed between quotes without escaping; writeValue("n", 5, prefix = ",")
        // gives ,"n":5.
        return name?.let { "$prefix\"$it\":$value" } ?: "$prefix$value"
    }

    fun appendField(
        name: String?,
        value: Any?,
        prefix: String,
        quote: Boolean,
        ifNull: Boolean,
        alternate: Boolean,
        retry: Boolean
    ): Boolean {
        // The fragment is built in full before the single append, so a failure while rendering
        // leaves json unchanged and the retry starts from clean text.
        val lengthBefore = json.length
        try {
            json.append(writeValue(name, value, alternate, null, prefix, quote, ifNull))
            // A change in length is the only sign that the field was written, so an omitted value
            // returns false.
            return lengthBefore != json.length
        } catch (e: ConcurrentModificationException) {
            // A value changed while being written is tried once more
            if (retry) throw e
            return appendField(name, value, prefix, quote, ifNull, alternate, true)
        }
    }

    override fun build(): String {
        // With no fields written, the builder gets its opening brace here, so an empty output
        // builds to {}.
        if (json.isEmpty()) json.append('{')
        // The closing brace is appended to json itself, so after this call the builder also holds
        // the finished text.
        return json.append('}').toString()
    }

    /**
     * Shows the output type and the text so far, which has no closing brace until build runs.
     */
    override fun toString(): String = "" + outputType + "=" + json

}
