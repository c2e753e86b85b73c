package com.talnora.smartposapi.core.dto

/**
 * Size and position of an image on its canvas, in dots
 * */
data class ImageProperties (
    val canvasHeight: Int,
    val imageWidth: Int,
    val imageHeight: Int,
    val startDrawPositionX: Int,
    val startDrawPositionY: Int
)
