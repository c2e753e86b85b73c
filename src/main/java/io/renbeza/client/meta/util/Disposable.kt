package io.renbeza.client.meta.util

/**
 * Something that can no longer be used once disposed.
 */
interface Disposable {
    val disposed: Boolean
}
