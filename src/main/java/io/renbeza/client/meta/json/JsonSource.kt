package io.renbeza.client.meta.json

/**
 * Writes its fields into an output.
 */
fun interface JsonSource {
    fun writeTo(output: AbstractOutput<*>, alternate: Boolean)
}
