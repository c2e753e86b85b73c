package io.renbeza.client.meta.logging

import io.renbeza.client.meta.messaging.MessengerMessage

/**
 * The level a message is logged at: a warning when it carries an error, verbose when it carries
 * no data, else the level given.
 */
fun logLevelOf(message: MessengerMessage, level: Int): Int = when {
    message.error -> 5
    message.isTrivial -> 2
    else -> level
}
