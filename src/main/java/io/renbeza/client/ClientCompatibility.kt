package io.renbeza.client

/**
 * How far something is supported or required: FULL (all of it), PARTIAL (what can be), NONE.
 */
enum class ClientCompatibility {
    FULL,
    PARTIAL,
    NONE
}
