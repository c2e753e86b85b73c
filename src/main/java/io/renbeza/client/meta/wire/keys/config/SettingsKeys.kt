/*
 * Names the entries read from an acquirer entry's settings bundles.
 */
package io.renbeza.client.meta.wire.keys.config

import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of an acquirer entry's settings bundles (transaction, names, settings, merchant,
 * limits).
 */
object SettingsKeys {
    /**
     * Five keys name the same "supported" entry and two name the same "options" entry, so the
     * value read depends only on which settings bundle is read, not on which of these keys reads
     * it.
     */
    val settingsSupported = BundleKey("supported", Boolean::class.java)
    val merchantSupported = BundleKey("supported", Boolean::class.java)
    val limitsSupported = BundleKey("supported", Boolean::class.java)
    val limitsValue = BundleKey("value", Long::class.java)
    val limitsOptions = BundleKey("options", Int::class.java)
    val namesSupported = BundleKey("supported", Boolean::class.java)
    val transactionSupported = BundleKey("supported", Boolean::class.java)
    val transactionOptions = BundleKey("options", Int::class.java)
}
