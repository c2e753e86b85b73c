package io.renbeza.client.meta.mapper

import io.renbeza.client.meta.json.MetaClient
import io.renbeza.client.meta.logging.Logger

/**
 * The log of a client of the Renbeza app.
 */
interface ClientLogger {
    val client: MetaClient
    val log: Logger?
}
