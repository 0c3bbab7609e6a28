/*
 * Keeps the known-device list as one SharedPreferences string and rebuilds it on every change.
 * Reads parse each ';'-separated record into a KnownDevice. Add and remove load the whole list,
 * edit it in memory and write it all back through saveDevices. Devices match by id together with
 * isVirtual, and all public calls run on the IO dispatcher.
 */
package com.example.clever_2.core.data.repository

import android.content.Context
import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.model.repository.KnownDeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of [KnownDeviceRepository] backed by SharedPreferences.
 *
 * Each device is serialised with '|' separators and joined with ';'.
 * Name and id content is sanitised to replace '|' with '#' and ';' with ',' to
 * prevent delimiter collisions; they are read back as stored.
 */
class KnownDeviceRepositoryImpl(
    private val context: Context,
    private val prefsName: String = "KleverSmartPro"
) : KnownDeviceRepository {

    private val prefs by lazy {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    private val knownDevicesKey = "known_devices_list"

    override suspend fun getAllKnownDevices(): List<KnownDevice> = withContext(Dispatchers.IO) {
        val raw = prefs.getString(knownDevicesKey, "") ?: ""
        if (raw.isEmpty()) return@withContext emptyList()

        raw.split(";").mapNotNull { item ->
            val parts = item.split("|")
            // Records with fewer than four fields are dropped; missing flag fields read as false,
            // so shorter records still load.
            if (parts.size < 4) return@mapNotNull null

            // isUsb is not stored; it is derived from the MAC field being "USB_PORT".
            KnownDevice(
                macAddress = parts[0],
                name = parts[1],
                id = parts[2],
                type = parts[3],
                isAdvanced = parts.getOrNull(4) == "1",
                isVirtual = parts.getOrNull(5) == "1",
                isUsb = parts[0] == "USB_PORT",
                isAdapter = parts.getOrNull(6) == "1"
            )
        }
    }

    override suspend fun addKnownDevice(device: KnownDevice) = withContext(Dispatchers.IO) {
        val currentList = getAllKnownDevices().toMutableList()

        // A device with the same id and isVirtual is replaced at its position; otherwise the new
        // device is appended.
        val index = currentList.indexOfFirst { it.id == device.id && it.isVirtual == device.isVirtual }
        if (index >= 0) {
            currentList[index] = device
        } else {
            currentList.add(device)
        }

        saveDevices(currentList)
    }

    override suspend fun removeKnownDevice(device: KnownDevice) = withContext(Dispatchers.IO) {
        val currentList = getAllKnownDevices().toMutableList()
        currentList.removeAll { it.id == device.id && it.isVirtual == device.isVirtual }
        saveDevices(currentList)
    }

    private fun saveDevices(devices: List<KnownDevice>) {
        val raw = devices.joinToString(";") { d ->
            val safeName = d.name.replace("|", "#").replace(";", ",")
            // Only name and id are escaped, and reads do not reverse it, so a name "A|B" comes
            // back as "A#B".
            val safeId = d.id.replace("|", "#").replace(";", ",")
            "${d.macAddress}|$safeName|$safeId|${d.type}|${if (d.isAdvanced) "1" else "0"}|" +
            "${if (d.isVirtual) "1" else "0"}|${if (d.isAdapter) "1" else "0"}"
        }
        prefs.edit().putString(knownDevicesKey, raw).apply()
    }
}
