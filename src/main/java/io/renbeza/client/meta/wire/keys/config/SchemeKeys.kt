package io.renbeza.client.meta.wire.keys.config

import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of a card scheme.
 */
object SchemeKeys {
    val id = BundleKey("id", Int::class.java)
    val name = BundleKey("name", String::class.java)
}
