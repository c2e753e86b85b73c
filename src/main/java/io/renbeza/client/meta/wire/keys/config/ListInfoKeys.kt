package io.renbeza.client.meta.wire.keys.config

import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of a list chunk's info; the count is the chunk's item count ("s").
 */
object ListInfoKeys {
    val count = BundleKey("s", Int::class.java)
    val index = BundleKey("i", Int::class.java)
    val total = BundleKey("t", Int::class.java)
    val last = BundleKey("last", Boolean::class.java)
    val truncated = BundleKey("truncated", Boolean::class.java)
    val ordered = BundleKey("ordered", Boolean::class.java)
    val kind = BundleKey("kind", Int::class.java)
}
