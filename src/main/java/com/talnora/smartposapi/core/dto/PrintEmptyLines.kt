package com.talnora.smartposapi.core.dto

/**
 * Blank space: a number of empty lines of the given height in dots
 * */
data class PrintEmptyLines (
    val amountOfEmptyLines: Int,
    val lineHeight: Int
) : PrintObject
