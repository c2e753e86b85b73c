package io.renbeza.client.meta.bundle

/**
 * The version of the message protocol spoken with the Renbeza app; later versions carry more.
 */
data class Protocol(val version: Int) : Comparable<Protocol> {

    override fun compareTo(other: Protocol): Int = version.compareTo(other.version)

    override fun toString(): String = "v$version"
}
