@file:JvmName("Json")

package io.renbeza.client.meta.json

/**
 * The value as JSON text, as a JSON output writes it.
 */
fun jsonOf(value: Any?): String = JsonOutput().writeValue(null, value, prefix = "")
