package com.talnora.smartposapi.core.dto

/**
 * Size and position of a barcode on its canvas, in dots
 * */
data class PrintBarcodeProperties (
    val canvasHeight: Int,
    val barcodeWidth: Int,
    val barcodeHeight: Int,
    val startDrawPositionX: Int,
    val startDrawPositionY: Int
)
