package io.renbeza.client.meta.bundle

/**
 * A key of a bundle the Renbeza app sends or receives, with the type of the value under it.
 */
class BundleKey<T : Any>(val key: String, val type: Class<T>) {

    override fun equals(other: Any?): Boolean = other is BundleKey<*> && other.key == key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = key
}
