package io.renbeza.client.meta.wire.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of a localized text: its key, short text, and its texts by locale with their priority
 * (older protocols: one locale and text).
 */
object TextKeys {
    val key = BundleKey("key", String::class.java)
    val shortText = BundleKey("short", String::class.java)
    val locale = BundleKey("locale", String::class.java)
    val text = BundleKey("text", String::class.java)
    val texts = BundleKey("texts", PersistableBundle::class.java)
    val priority = BundleKey("priority", Int::class.java)
}
