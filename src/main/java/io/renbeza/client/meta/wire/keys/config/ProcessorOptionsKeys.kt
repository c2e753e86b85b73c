/*
 * Names the three string entries, id, name and details, that describe one processor's options
 * bundle.
 */
package io.renbeza.client.meta.wire.keys.config

import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of a processor's options.
 */
object ProcessorOptionsKeys {
    val id = BundleKey("id", String::class.java)
    val name = BundleKey("name", String::class.java)
    val details = BundleKey("details", String::class.java)
}
