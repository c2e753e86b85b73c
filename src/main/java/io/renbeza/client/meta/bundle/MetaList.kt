package io.renbeza.client.meta.bundle

/**
 * The items mapped from one chunk of a list the Renbeza app sends, with the chunk's list info.
 */
class MetaList<T>(items: List<T>, val info: Info) : List<T> by items {

    /**
     * A chunk's place in its list: its item count, its index, the total when known, whether the
     * list was truncated, whether this is the last chunk, the list's kind and whether it is ordered;
     * and how many items failed to map.
     */
    class Info(
            val count: Int,
            val index: Int,
            val total: Int?,
            val truncated: Boolean,
            val last: Boolean,
            val kind: ListKind?,
            val ordered: Boolean
    ) {
        private var failed = 0

        val failures: Int get() = failed

        fun setFailures(failures: Int) {
            failed = failures
        }

        override fun toString(): String =
                "[count=$count, index=$index, total=$total, truncated=$truncated, last=$last, kind=$kind, ordered=$ordered, failures=$failed]"
    }

    override fun toString(): String = "$info${toList()}"
}
