package io.renbeza.client.meta.common

/**
 * Something known by its name; JSON writes it as its name.
 */
interface Named {
    val name: String
}
