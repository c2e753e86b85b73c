package io.renbeza.client.meta.wire.keys.config

import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of an amount of money: in the minor unit, and its currency code.
 */
object MoneyKeys {
    val amount = BundleKey("amount", Long::class.java)
    val currency = BundleKey("currency", String::class.java)
}
