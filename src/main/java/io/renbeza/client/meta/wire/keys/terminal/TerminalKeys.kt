package io.renbeza.client.meta.wire.keys.terminal

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of the terminal bundle: its id, store data, and (older protocols) its account, processor
 * options and limit.
 */
object TerminalKeys {
    val terminalId = BundleKey("tid", String::class.java)
    val storeData = BundleKey("storeData", PersistableBundle::class.java)
    val account = BundleKey("account", PersistableBundle::class.java)
    val options = BundleKey("options", PersistableBundle::class.java)
    val limits = BundleKey("limits", Long::class.java)
}
