package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility

/**
 * Processor options of an acquirer entry with their priority and whether the client supports
 * them.
 */
class ProcessorOptionsEntry(val options: ProcessorOptions, val priority: Int, val compatibility: ClientCompatibility) {
    override fun toString(): String = "$options@$priority:$compatibility"
}
