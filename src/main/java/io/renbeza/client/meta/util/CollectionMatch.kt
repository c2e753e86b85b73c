package io.renbeza.client.meta.util

object CollectionMatch {

    /** Whether both hold the same elements, in any order and number. */
    @JvmStatic
    fun matches(a: Collection<*>, b: Collection<*>): Boolean = a.toSet() == b.toSet()
}
