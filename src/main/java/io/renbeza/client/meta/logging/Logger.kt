package io.renbeza.client.meta.logging

import android.util.Printer

/**
 * Writes the log lines of a tag to its sink at Android's log levels (2 verbose to 6 error), when
 * the policy lets the level through. Called with a format and its arguments it logs at info level.
 * As a Printer it takes a Looper's message log at verbose level.
 */
open class Logger @JvmOverloads constructor(
        val tag: String = "Renbeza",
        val policy: LogPolicy = LogPolicy(),
        private val sink: LogSink = LogSink.ANDROID
) : Printer {

    fun isLoggable(level: Int): Boolean = level >= policy.minLevel

    /** A logger of the same policy and sink whose tag names a part of this one's. */
    operator fun plus(part: String): Logger = Logger("$tag.$part", policy, sink)

    operator fun invoke(format: String, vararg args: Any?) = log(4, null, format, *args)

    operator fun invoke(error: Throwable?, format: String, vararg args: Any?) = log(4, error, format, *args)

    fun log(level: Int, format: String, vararg args: Any?) = log(level, null, format, *args)

    fun log(level: Int, error: Throwable?, format: String, vararg args: Any?) {
        if (isLoggable(level)) write(tag, level, LogMessage(format, args, error))
    }

    fun logFormat(level: Int, format: String, vararg args: Any?) = log(level, null, format, *args)

    fun logWithCause(level: Int, cause: Throwable?, format: String, vararg args: Any?) = log(level, cause, format, *args)

    fun format(format: String, vararg args: Any?): LogMessage = LogMessage(format, args, null)

    fun formatError(error: Throwable?, format: String, vararg args: Any?): LogMessage = LogMessage(format, args, error)

    /** Writes the message when the level is loggable. */
    fun report(tag: String, level: Int, message: LogMessage) {
        if (isLoggable(level)) write(tag, level, message)
    }

    fun reportFormatted(tag: String, level: Int, message: Any) {
        if (isLoggable(level)) writeFormatted(tag, level, message)
    }

    /** Writes the message whatever the level. */
    fun write(tag: String, level: Int, message: LogMessage) = sink.write(level, tag, message.text(), message.error)

    fun writeFormatted(tag: String, level: Int, message: Any) = sink.write(level, tag, message.toString(), null)

    override fun println(x: String) = log(2, null, "%s", x)

    override fun toString(): String = tag
}

/**
 * Runs the block, which formats a message, only when the level is loggable, and writes what it
 * gives.
 */
inline fun Logger.at(level: Int, block: Logger.() -> Any?) {
    if (!isLoggable(level)) return
    when (val message = block()) {
        null -> Unit
        is LogMessage -> write(tag, level, message)
        else -> writeFormatted(tag, level, message)
    }
}
