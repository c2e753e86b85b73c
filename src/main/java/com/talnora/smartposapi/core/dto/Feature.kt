package com.talnora.smartposapi.core.dto

/**
 * Features a device may have, as the feature check service reports them
 * */
enum class Feature {
    PRINTER, NFC, CHIP_CARD_READER, EID_READER, MOBILE_DATA, WIFI, ETHERNET
}
