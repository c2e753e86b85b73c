/*
 * Receives each formatted log line with its level, tag and optional error; ANDROID writes it to
 * Android's log, with the error's stack trace appended.
 */
package io.renbeza.client.meta.logging

import android.util.Log

/**
 * Where log lines go.
 */
fun interface LogSink {

    fun write(level: Int, tag: String, message: String, error: Throwable?)

    companion object {
        /** Android's log. */
        @JvmField
        val ANDROID = LogSink { level, tag, message, error ->
            Log.println(level, tag, if (error == null) message else message + '\n' + Log.getStackTraceString(error))
        }
    }
}
