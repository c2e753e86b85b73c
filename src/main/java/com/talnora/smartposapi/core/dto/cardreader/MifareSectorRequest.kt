package com.talnora.smartposapi.core.dto.cardreader

/**
 * Sectors of a Mifare card to read or write, each with its key (hex)
 * @param useKeyB authenticate with key B instead of key A
 * */
data class MifareSectorRequest (
    val sectors: List<Sector>,
    val useKeyB: Boolean
) {
    /**
     * @param data the sector's contents (hex) to write; not used for reading
     * */
    data class Sector (
        val index: Int,
        val key: String,
        val data: String?
    )
}
