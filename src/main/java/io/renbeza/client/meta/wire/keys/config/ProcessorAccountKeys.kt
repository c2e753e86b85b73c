/*
 * Names the four string entries of a processor account bundle; the terminal and merchant ids sit
 * under "tid" and "mid".
 */
package io.renbeza.client.meta.wire.keys.config

import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of a processor account.
 */
object ProcessorAccountKeys {
    val reference = BundleKey("reference", String::class.java)
    val processor = BundleKey("processor", String::class.java)
    val terminalId = BundleKey("tid", String::class.java)
    val merchantId = BundleKey("mid", String::class.java)
}
