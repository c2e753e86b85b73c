package io.renbeza.client.meta.messaging.chunks

/**
 * Where one chunk of a list sent in parts lies: its number, the range of items it holds (start
 * inclusive, end exclusive), whether it is the last one and whether the list was capped.
 */
data class ChunkInfo(val chunk: Int, val start: Int, val end: Int, val last: Boolean, val capped: Boolean)
