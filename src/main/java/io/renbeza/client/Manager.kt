package io.renbeza.client

/**
 * Runs the requests of its owner against the Renbeza app and tells who it is by its descriptor.
 */
open class Manager<C>(val owner: C, val descriptor: Capabilities.Descriptor) {
    override fun toString(): String = "Manager($descriptor)"
}
