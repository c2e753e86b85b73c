package com.talnora.smartposapi.core.dto

/**
 * Where an image comes from: a file, a content provider or its bytes
 * */
data class ImageSource (
    val imagePath: String?,
    val imageContentProviderUrl: String?,
    val imageByteArray: ByteArray?
)
