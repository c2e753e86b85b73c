package io.renbeza.client.meta.mapper

import io.renbeza.client.meta.json.MetaClient
import io.renbeza.client.meta.logging.Logger

/**
 * A client's log: the logger given, by default the client's own.
 */
class DefaultClientLogger(override val client: MetaClient, override val log: Logger?) : ClientLogger
