package io.renbeza.client.meta.mapper

import io.renbeza.client.Failure
import io.renbeza.client.meta.json.MetaClient
import io.renbeza.client.meta.logging.Logger

/**
 * Logs a failure at error level with the error info it maps to.
 */
class DefaultFailureLogger(val client: MetaClient, private val log: Logger?) : FailureLogger {

    override fun log(failure: Failure) {
        log?.log(6, failure.cause, "Failure %s: %s", failure.toErrorInfo(), failure)
    }
}
