package io.renbeza.client

/**
 * The point-of-sale app's client of the Renbeza app, described by its own descriptor.
 */
open class Client(descriptor: Capabilities.Descriptor) {

    val clientManager: Manager<Client> = Manager(this, descriptor)
}
