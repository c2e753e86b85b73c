package io.renbeza.client.meta.json

import io.renbeza.client.OutputType
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * An output of named fields, such as a JSON object. Each field is written once: a second field of
 * the same name is not written. The fields written are kept, in order, as the output's content.
 */
abstract class AbstractOutput<T>(val outputType: OutputType<T>, val type: OutputType<T>) {

    private val fields = LinkedHashMap<String, Any?>()

    /** With a locale, values that have a display text (amounts, dates, ...) also get it. */
    var displayLocale: Locale? = null

    /** The number of fields written so far. */
    val count: Int get() = fields.size

    /**
     * Writes one field; true when something was written.
     */
    abstract fun addField(name: String, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean

    abstract fun copy(): AbstractOutput<T>

    abstract fun build(): T

    @JvmOverloads
    fun field(name: String, value: Any?, ifNull: Boolean = false, alternate: Boolean = false): Boolean {
        if (fields.containsKey(name) || !addField(name, value, ifNull, alternate)) return false
        fields[name] = value
        return true
    }

    /** The fields written, by name. */
    fun content(): Map<String, Any?> = LinkedHashMap(fields)

    /** A new output of the same type holding what the source writes. */
    fun writeSource(source: JsonSource, alternate: Boolean, index: Int?): AbstractOutput<T> =
            copy().also {
                it.displayLocale = displayLocale
                source.writeTo(it, alternate)
            }

    fun text(): String = build().toString()

    protected fun display(value: Any): String? {
        val locale = displayLocale ?: return null
        return when (value) {
            is Amount -> NumberFormat.getCurrencyInstance(locale).also { it.currency = value.currency }
                    .format(value.minor / Math.pow(10.0, value.currency.defaultFractionDigits.coerceAtLeast(0).toDouble()))
            is Country -> Locale("", value.alpha2).getDisplayCountry(locale)
            is Currency -> value.getDisplayName(locale)
            is Date -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(value)
            is TimeZone -> value.getDisplayName(locale)
            else -> null
        }
    }
}
