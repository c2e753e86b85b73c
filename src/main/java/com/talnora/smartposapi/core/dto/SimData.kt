package com.talnora.smartposapi.core.dto

/**
 * A SIM slot with the APNs selected on it
 * */
data class SimData (
    val slotId: String,
    val imei: String,
    val apns: List<Apn>
)
