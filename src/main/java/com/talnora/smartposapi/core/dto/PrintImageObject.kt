package com.talnora.smartposapi.core.dto

/**
 * An image
 * */
data class PrintImageObject (
    val imageSource: ImageSource,
    val imageProperties: ImageProperties?
) : PrintObject
