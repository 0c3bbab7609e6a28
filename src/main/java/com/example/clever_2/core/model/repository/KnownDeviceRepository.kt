/*
 * Adds, removes and lists known devices through suspending calls, so callers must run them from
 * coroutines.
 */
package com.example.clever_2.core.model.repository

import com.example.clever_2.core.model.KnownDevice

interface KnownDeviceRepository {
    suspend fun addKnownDevice(device: KnownDevice)
    suspend fun removeKnownDevice(device: KnownDevice)
    suspend fun getAllKnownDevices(): List<KnownDevice>
}
