package io.renbeza.client.meta.util

import java.util.concurrent.atomic.AtomicReference

/**
 * A value that only the first set gives.
 */
class SetOnce<T : Any> {

    private val value = AtomicReference<T?>()

    /** True when this call set the value. */
    fun set(value: T): Boolean = this.value.compareAndSet(null, value)

    fun get(): T? = value.get()

    val isSet: Boolean get() = value.get() != null

    override fun toString(): String = value.get()?.toString() ?: "-"
}
