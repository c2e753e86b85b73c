/*
 * Names the store data bundle's entries: created, updated and expires are longs, state is an
 * integer and version a string.
 */
package io.renbeza.client.meta.wire.keys.config

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of the terminal's store data.
 */
object StoreDataKeys {
    val reference = BundleKey("reference", String::class.java)
    val version = BundleKey("version", String::class.java)
    val created = BundleKey("created", Long::class.java)
    val updated = BundleKey("updated", Long::class.java)
    val expires = BundleKey("expires", Long::class.java)
    val state = BundleKey("state", Int::class.java)
    val active = BundleKey("active", Boolean::class.java)
    /**
     * A nested bundle whose entries are read with AcquirerEntryKeys.
     */
    val acquirers = BundleKey("acquirers", PersistableBundle::class.java)
}
