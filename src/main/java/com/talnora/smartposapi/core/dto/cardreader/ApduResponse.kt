package com.talnora.smartposapi.core.dto.cardreader

/**
 * The card's response to an APDU, status word included
 * */
data class ApduResponse (
    val status: CardReaderStatus?,
    val responseData: ByteArray?
)
