package com.talnora.smartposapi.core.dto

/**
 * Mode the device runs in
 * */
enum class DeviceMode {
    PRODUCTION, DEVELOPMENT
}
