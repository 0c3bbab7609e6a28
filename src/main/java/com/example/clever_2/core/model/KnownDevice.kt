/*
 * Immutable device record holding a MAC address and a name; every other field defaults to an empty
 * string, zero or false, so callers set only what they know.
 */
package com.example.clever_2.core.model

data class KnownDevice(
    val macAddress: String,
    val name: String,
    val id: String = "",
    val type: String = "",
    val isAdvanced: Boolean = false,
    val liveRssi: Int = 0,
    val isConnected: Boolean = false,
    val isVirtual: Boolean = false,
    val isUsb: Boolean = false,
    val isAdapter: Boolean = false
) {
    // Alias for macAddress
    val mac: String get() = macAddress
}
