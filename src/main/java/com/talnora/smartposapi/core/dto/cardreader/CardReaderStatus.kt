package com.talnora.smartposapi.core.dto.cardreader

/**
 * Outcome of a card reader request
 * */
enum class CardReaderStatus {
    SUCCESS, NO_CARD, AUTH_FAILED, NOT_OPEN, INVALID_REQUEST, BUFFER_TOO_SMALL
}
