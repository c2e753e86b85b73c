package com.talnora.smartposapi.core.dto

/**
 * One line of text
 * */
data class PrintLineObject (
    val data: String,
    val printLineProperties: PrintLineProperties?
) : PrintObject
