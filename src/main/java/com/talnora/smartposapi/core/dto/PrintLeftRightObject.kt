package com.talnora.smartposapi.core.dto

/**
 * Two texts on one line, one at the left edge and one at the right
 * */
data class PrintLeftRightObject (
    val printLineObjectLeft: PrintLineObject,
    val printLineObjectRight: PrintLineObject
) : PrintObject
