package com.talnora.smartposapi.core.dto

/**
 * A barcode of the given format (e.g. QR_CODE) encoding contents
 * */
data class PrintBarcodeObject (
    val contents: String,
    val barcodeFormat: String,
    val printBarcodeProperties: PrintBarcodeProperties?
) : PrintObject
