package io.renbeza.client.meta.util

import android.os.Handler
import android.os.Looper
import io.renbeza.client.meta.logging.Loggable
import io.renbeza.client.meta.logging.Logger

/**
 * Runs the block; what it throws is logged as an error and gives null.
 */
fun <T> Loggable.runGuarded(name: String? = null, block: () -> T): T? = runLogged(log, name, block)

private fun <T> runLogged(log: Logger, name: String?, block: () -> T): T? =
        try {
            block()
        } catch (t: Throwable) {
            log.log(log.policy.failureLevel, t, "%s failed: %s", name ?: "task", t)
            null
        }

/** Posts the block, run guarded; the runnable posted is given to cancel it. */
fun Handler.postLogged(log: Logger, name: String? = null, block: () -> Unit): Runnable =
        postLoggedDelayed(0, log, name, block)

fun Handler.postLoggedDelayed(delay: Long, log: Logger, name: String? = null, block: () -> Unit): Runnable =
        Runnable { runLogged(log, name, block) }.also { postDelayed(it, delay) }

/** No looper, or one whose thread has ended. */
val Looper?.isNullOrDummy: Boolean get() = this == null || !thread.isAlive

/**
 * The name of this (as Named or Thread) with the values given that are not null, marked with "!"
 * when something is wrong.
 */
fun Any.toDebugString(values: Array<out Any?>, alert: Boolean = false): String =
        (if (alert) "!" else "") + ((this as? Named)?.name ?: (this as? Thread)?.name ?: javaClass.simpleName) +
                values.filterNotNull().joinToString(", ", "[", "]")
