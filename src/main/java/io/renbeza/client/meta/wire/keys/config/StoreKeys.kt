/*
 * Names a store bundle's entries: a long id, string address and contact fields, a demo flag and
 * nested acquirer stores.
 */
package io.renbeza.client.meta.wire.keys.config

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle.BundleKey

/**
 * The keys of a store.
 */
object StoreKeys {
    val id = BundleKey("id", Long::class.java)
    val merchantId = BundleKey("mid", String::class.java)
    /**
     * A nested bundle whose acquirer stores are described by AcquirerStoreKeys.
     */
    val acquirerStores = BundleKey("acquirerStores", PersistableBundle::class.java)
    /**
     * Same "sid" entry name as in AcquirerStoreKeys and SharedKeys.
     */
    val acquirerStoreId = BundleKey("sid", String::class.java)
    val name = BundleKey("name", String::class.java)
    val address = BundleKey("address", String::class.java)
    val postalCode = BundleKey("postalCode", String::class.java)
    val city = BundleKey("city", String::class.java)
    val country = BundleKey("country", String::class.java)
    val demo = BundleKey("demo", Boolean::class.java)
    val phoneNumber = BundleKey("phone", String::class.java)
    val email = BundleKey("email", String::class.java)
    val timeZone = BundleKey("timeZone", String::class.java)
}
