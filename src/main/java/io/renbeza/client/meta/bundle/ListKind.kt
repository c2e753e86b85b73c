package io.renbeza.client.meta.bundle

/**
 * What a list the Renbeza app sends holds together, by its index on the wire.
 */
enum class ListKind {
    LIST,
    SET,
    MAP
}
