package io.renbeza.client

/**
 * How a request treats what the Renbeza app cannot fully do: compatibility for the app and SDK,
 * supportability for the features the request asks for. With FULL the request fails instead.
 */
open class RequestOptions @JvmOverloads constructor(
        val compatibility: ClientCompatibility = ClientCompatibility.PARTIAL,
        val supportability: ClientCompatibility = ClientCompatibility.PARTIAL
) {
    override fun toString(): String = "compatibility=$compatibility, supportability=$supportability"
}
