package io.renbeza.client.meta.model

/**
 * A set of options a payment processor offers, by its id and name, with its details.
 */
class ProcessorOptions(val id: String, val name: String, val details: String?) {
    override fun toString(): String = "$id:$name"
}
