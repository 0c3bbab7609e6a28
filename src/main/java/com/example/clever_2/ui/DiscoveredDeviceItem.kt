package com.example.clever_2.ui

import android.bluetooth.BluetoothDevice

/**
 * Holds one scanned Bluetooth device with its display name, MAC address, percentage and flag.
 */
data class DiscoveredDeviceItem(
    val device: BluetoothDevice,
    val translatedName: String,
    val mac: String,
    val percent: Int,
    val isBiomer: Boolean
)
