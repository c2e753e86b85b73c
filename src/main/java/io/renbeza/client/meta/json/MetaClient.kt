package io.renbeza.client.meta.json

import io.renbeza.client.meta.logging.Logger

/**
 * A client of the Renbeza app as the SDK's internals see it.
 */
interface MetaClient {
    val log: Logger?
}
