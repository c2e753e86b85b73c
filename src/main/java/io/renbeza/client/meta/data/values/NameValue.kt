package io.renbeza.client.meta.data.values

/**
 * A value and the name it goes by; either may be missing.
 */
data class NameValue(val name: String?, val value: Any?)
