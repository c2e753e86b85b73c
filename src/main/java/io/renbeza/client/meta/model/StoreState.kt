package io.renbeza.client.meta.model

/**
 * The state of the terminal's store data. On the wire UNKNOWN is -1 and the others count from 0.
 */
enum class StoreState {
    UNKNOWN,
    CREATED,
    ACTIVE,
    SUSPENDED,
    CLOSED
}
