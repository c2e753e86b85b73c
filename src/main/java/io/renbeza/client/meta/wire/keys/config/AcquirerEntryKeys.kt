/*
 * Names the entries of one acquirer bundle in the terminal's store data: processor, ids and
 * enabled flag as plain values, options and five settings groups as nested bundles that
 * SettingsKeys reads.
 */
package io.renbeza.client.meta.wire.keys.config

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of an acquirer entry of the terminal's store data.
 */
object AcquirerEntryKeys {
    val processor = BundleKey("processor", String::class.java)
    val id = BundleKey("id", String::class.java)
    /**
     * Short names "tid" and "sid", the same as the terminal config and store keys use for these
     * ids.
     */
    val terminalId = BundleKey("tid", String::class.java)
    val acquirerStoreId = BundleKey("sid", String::class.java)
    val enabled = BundleKey("enabled", Boolean::class.java)
    val options = BundleKey("options", PersistableBundle::class.java)
    val transaction = BundleKey("transaction", PersistableBundle::class.java)
    val names = BundleKey("names", PersistableBundle::class.java)
    val settings = BundleKey("settings", PersistableBundle::class.java)
    val merchant = BundleKey("merchant", PersistableBundle::class.java)
    val limits = BundleKey("limits", PersistableBundle::class.java)
}
