package io.renbeza.client

/**
 * Helpers for the "N/A" marker the Renbeza app sends for values that are not available.
 */
object ClientUtil {

    const val NOT_AVAILABLE = "N/A"

    @JvmStatic
    fun notAvailable(value: String?): Boolean = value == null || value == NOT_AVAILABLE

    @JvmStatic
    fun available(value: String?): Boolean = !notAvailable(value)

    @JvmStatic
    fun nullIfNotAvailable(value: String?): String? = value?.takeUnless { notAvailable(it) }

    inline fun <R> ifAvailable(value: String?, block: (String) -> R): R? =
            if (value != null && available(value)) block(value) else null
}
