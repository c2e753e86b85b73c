package io.renbeza.client.meta.mapper

import io.renbeza.client.Failure

/**
 * Logs the failures of a client's actions.
 */
interface FailureLogger {
    fun log(failure: Failure)
}
