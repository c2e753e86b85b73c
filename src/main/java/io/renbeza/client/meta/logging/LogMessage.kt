package io.renbeza.client.meta.logging

/**
 * A log line not yet formatted: its format, arguments and error.
 */
class LogMessage(val format: String, val args: Array<out Any?>, val error: Throwable?) {

    fun text(): String = String.format(format, *args)

    override fun toString(): String = text()
}
