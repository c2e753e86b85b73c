package io.renbeza.client.meta.bundle

import android.os.PersistableBundle

/**
 * Typed reads of the bundles the Renbeza app sends. A list bundle holds its items under their
 * indices ("0", "1", ...).
 */
object Bundles {

    /** The value under the key, or null when absent; a value of another type fails. */
    @JvmStatic
    fun <T : Any> get(bundle: PersistableBundle, key: BundleKey<T>): T? = get(bundle, key.key, key.type)

    @JvmStatic
    fun <T : Any> get(bundle: PersistableBundle, name: String, type: Class<T>): T? {
        @Suppress("DEPRECATION")
        val value = bundle.get(name) ?: return null
        val boxed = type.kotlin.javaObjectType
        if (!boxed.isInstance(value)) throw ClassCastException("$name: ${value.javaClass.name} is not ${boxed.name}")
        return boxed.cast(value)
    }

    /** The value under the key; absent, it fails with a BundleMappingException. */
    @JvmStatic
    fun <T : Any> require(bundle: PersistableBundle, key: BundleKey<T>, protocol: Protocol): T =
            get(bundle, key) ?: throw BundleMappingException(protocol, bundle, key.key, null)

    @JvmStatic
    fun <A : Any, B : Any> requirePair(bundle: PersistableBundle, first: BundleKey<A>, second: BundleKey<B>, protocol: Protocol): Pair<A, B> =
            require(bundle, first, protocol) to require(bundle, second, protocol)

    /** The item at that index of a list bundle, or null. */
    @JvmStatic
    fun at(bundle: PersistableBundle, index: Int): PersistableBundle? = get(bundle, index.toString(), PersistableBundle::class.java)
}
