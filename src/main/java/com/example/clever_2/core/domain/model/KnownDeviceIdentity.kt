/*
 * Devices are keyed by MAC address, except USB_PORT devices, which are keyed as "USB_PORT|id" so
 * they stay apart; deduplication keeps the first device per key.
 */
package com.example.clever_2.core.domain.model

import com.example.clever_2.core.model.KnownDevice

const val USB_MAC = "USB_PORT"

fun knownDeviceIdentityKey(mac: String, id: String): String =
    if (mac == USB_MAC) "$USB_MAC|$id" else mac

fun KnownDevice.identityKey(): String = knownDeviceIdentityKey(macAddress, id)

fun List<KnownDevice>.distinctByIdentity(): List<KnownDevice> =
    distinctBy { it.identityKey() }
