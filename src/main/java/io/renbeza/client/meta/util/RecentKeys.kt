package io.renbeza.client.meta.util

/**
 * The keys seen recently (the last [capacity]), each with when it was first seen and whether a copy
 * of it carried an error.
 */
class RecentKeys<K : Any>(private val capacity: Int = 64) {

    private val seen = object : LinkedHashMap<K, Pair<Long, Boolean?>>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Pair<Long, Boolean?>>?): Boolean = size > capacity
    }

    /**
     * Marks the key as seen now. Gives when it was seen before and whether that copy carried an
     * error; (0, null) when it was not seen, or for no key.
     */
    @Synchronized
    fun mark(key: K?, error: Boolean? = null): Pair<Long, Boolean?> {
        if (key == null) return 0L to null
        val before = seen[key]
        seen[key] = (before?.first ?: System.currentTimeMillis()) to (if (before?.second == true) true else error)
        return before ?: (0L to null)
    }

    @Synchronized
    override fun toString(): String = "${seen.size}/$capacity:${seen.keys.lastOrNull() ?: "-"}"
}
