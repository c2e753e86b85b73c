package io.renbeza.client

import io.renbeza.client.meta.json.AbstractOutput

/**
 * A kind of output, which makes a new empty output of its kind.
 */
class OutputType<T>(val name: String, private val factory: (OutputType<T>) -> AbstractOutput<T>) {

    fun newOutput(): AbstractOutput<T> = factory(this)

    override fun toString(): String = name
}
