package com.talnora.smartposapi.core.dto

/**
 * Getting information about the network interfaces
 * @param wifi the Wi-Fi interfaces
 * @param ethernet the Ethernet interfaces
 * @param activeNetwork the network in use, null when there is none
 * */
data class NetworkInfo (
    val wifi: List<Interface>,
    val ethernet: List<Interface>,
    val activeNetwork: ActiveNetwork?
) {
    data class Interface (
        val name: String,
        val macAddress: String,
        val connected: Boolean,
        val ipv4: String?
    )

    data class ActiveNetwork (
        val ssid: String?,
        val interfaceName: String,
        val ipv4: String,
        val subnetMask: String,
        val gateway: String,
        val macAddress: String
    )
}
