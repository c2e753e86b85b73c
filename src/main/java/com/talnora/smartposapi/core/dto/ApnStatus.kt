package com.talnora.smartposapi.core.dto

/**
 * Outcome of selecting or deleting an APN on a SIM slot
 * */
enum class ApnStatus {
    SUCCESS, SLOT_NOT_FOUND, APN_NOT_FOUND, INVALID_APN
}
