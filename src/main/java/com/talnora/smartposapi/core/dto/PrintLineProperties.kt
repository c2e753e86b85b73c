package com.talnora.smartposapi.core.dto

/**
 * How a line is printed; null leaves the printer's default
 * */
data class PrintLineProperties (
    val fontSize: Int? = null,
    val typeface: String? = null,
    val textAlignment: String? = null,
    val isBold: Boolean? = null,
    val isItalic: Boolean? = null,
    val isUnderline: Boolean? = null
)
