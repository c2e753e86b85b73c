package io.renbeza.client

/**
 * The logger of the client API is the SDK's logger.
 */
typealias Logger = io.renbeza.client.meta.logging.Logger
