package com.talnora.smartposapi.core.dto.cardreader

/**
 * Outcome of opening the chip card reader: the card's answer to reset
 * */
data class CardOpenResult (
    val status: CardReaderStatus,
    val atr: ByteArray?
)
