package io.renbeza.client

/**
 * Where a failure arose: in this client, in the Renbeza app, or at the payment processor.
 */
enum class Tier {
    LOCAL,
    APP,
    PROCESSOR
}
