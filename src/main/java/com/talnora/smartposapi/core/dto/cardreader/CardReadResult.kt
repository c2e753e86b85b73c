package com.talnora.smartposapi.core.dto.cardreader

/**
 * A card read: its UID and the data read from or written to it
 * */
data class CardReadResult (
    val status: CardReaderStatus?,
    val uid: String?,
    val nfcData: String?
)
