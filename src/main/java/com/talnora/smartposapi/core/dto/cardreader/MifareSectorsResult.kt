package com.talnora.smartposapi.core.dto.cardreader

/**
 * Sectors read from a Mifare card, in the order requested
 * */
data class MifareSectorsResult (
    val status: CardReaderStatus?,
    val uid: String?,
    val data: List<String>?
)
