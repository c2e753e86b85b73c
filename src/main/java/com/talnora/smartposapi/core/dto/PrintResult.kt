package com.talnora.smartposapi.core.dto

/**
 * Outcome of printing a document
 * */
data class PrintResult (
    val status: Status,
    val message: String?
) {
    enum class Status {
        SUCCESS, LINE_TOO_LONG, INVALID_DOCUMENT, OUT_OF_PAPER
    }
}
