package io.renbeza.client.meta.wire.keys.config

import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of an acquirer store of a store.
 */
object AcquirerStoreKeys {
    val processor = BundleKey("processor", String::class.java)
    val acquirerStoreId = BundleKey("sid", String::class.java)
    val shared = BundleKey("shared", Boolean::class.java)
}
