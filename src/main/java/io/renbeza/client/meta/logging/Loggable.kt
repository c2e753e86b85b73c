package io.renbeza.client.meta.logging

/**
 * Something that logs through its own logger.
 */
interface Loggable {
    val log: Logger
}
