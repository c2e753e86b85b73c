package com.talnora.smartposapi.core.dto

/**
 * How a line is printed; null leaves the printer's default
 * */
data class PrintLineProperties (
    val fontSize: Int?,
    val typeface: String?,
    val textAlignment: String?,
    val isBold: Boolean?,
    val isItalic: Boolean?,
    val isUnderline: Boolean?
)
