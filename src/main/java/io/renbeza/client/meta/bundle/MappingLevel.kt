package io.renbeza.client.meta.bundle

/**
 * How a list is mapped: FULL fails on any broken item, PARTIAL leaves broken items out.
 */
enum class MappingLevel {
    FULL,
    PARTIAL
}
