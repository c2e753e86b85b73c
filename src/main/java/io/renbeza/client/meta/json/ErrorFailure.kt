package io.renbeza.client.meta.json

import io.renbeza.client.Failure

/**
 * A failure made of the errors the Renbeza app reported.
 */
class ErrorFailure @JvmOverloads constructor(val errors: ErrorInfos, failureMessage: String? = null) :
        Failure(errors.primary.code, errors.primary.message, errors.primary.origin, failureMessage, errors.detailed?.code)
