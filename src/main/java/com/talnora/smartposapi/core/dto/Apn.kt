package com.talnora.smartposapi.core.dto

/**
 * An access point name of a SIM slot, as selected on or deleted from the slot.
 * */
data class Apn (
    val carrierName: String,
    val apnName: String,
    val apnUsername: String,
    val apnPassword: String,
    val serverAddress: String,
    val authenticationType: String,
    val apnType: String,
    val countryCodes: String,
    val mobileNetworkCodes: String
)
