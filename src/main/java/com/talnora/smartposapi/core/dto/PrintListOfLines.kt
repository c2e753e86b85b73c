package com.talnora.smartposapi.core.dto

/**
 * Lines printed one below the other
 * */
data class PrintListOfLines (
    val listOfLines: List<PrintLineObject>
) : PrintObject
