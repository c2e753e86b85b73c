package io.renbeza.client.meta.wire.keys.config

import io.renbeza.client.meta.bundle.BundleKey

/**
 * Keys that several bundles share.
 */
object SharedKeys {
    val acquirerStoreId = BundleKey("sid", String::class.java)
}
