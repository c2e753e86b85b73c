package io.renbeza.client.meta.wire.keys.config

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of a processor options entry: the options, their priority and whether the client
 * supports them.
 */
object ProcessorOptionsEntryKeys {
    val options = BundleKey("options", PersistableBundle::class.java)
    val priority = BundleKey("priority", Int::class.java)
    val supported = BundleKey("supported", Boolean::class.java)
}
