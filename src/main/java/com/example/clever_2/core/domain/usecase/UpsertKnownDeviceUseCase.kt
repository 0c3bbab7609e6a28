/*
 * Adds or replaces a device in a list of known devices and returns the new list. A virtual device
 * with the same id is chosen first as the one to replace; otherwise a device with the same
 * identity key is chosen. The replacement takes that device's place and other copies are dropped.
 * A device with no match is put at the front.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.domain.model.distinctByIdentity
import com.example.clever_2.core.domain.model.identityKey
import com.example.clever_2.core.domain.model.knownDeviceIdentityKey
import com.example.clever_2.core.model.KnownDevice
import javax.inject.Inject

class UpsertKnownDeviceUseCase @Inject constructor() {

    operator fun invoke(
        devices: List<KnownDevice>,
        mac: String,
        name: String,
        id: String,
        translateNameWithId: (baseName: String, id: String) -> String,
        getAutoId: (String) -> String?
    ): List<KnownDevice> {
        val identityKey = knownDeviceIdentityKey(mac, id)
        // Devices on "USB_PORT" are marked virtual.
        val isUsb = mac == "USB_PORT"
        val existingVirtual = devices.firstOrNull { it.id == id && it.isVirtual }
        val existingByIdentity = devices.firstOrNull { it.identityKey() == identityKey }
        val existing = existingVirtual ?: existingByIdentity
        val newDevice = KnownDevice(
            macAddress = mac,
            name = translateNameWithId(name, id),
            id = id,
            type = "2",
            isVirtual = isUsb
        )

        val updated = if (existing != null) {
            devices.mapNotNull {
                when {
                    it === existing -> newDevice
                    it.identityKey() == identityKey -> null
                    // When a virtual device was matched, other virtual devices with the same id
                    // are removed as well, so that id keeps a single virtual entry.
                    existingVirtual != null && it.id == id && it.isVirtual -> null
                    else -> it
                }
            }
        } else {
            listOf(newDevice) + devices
        }

        return updated.distinctByIdentity()
    }
}
