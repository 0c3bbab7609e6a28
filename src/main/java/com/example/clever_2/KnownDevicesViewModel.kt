package com.example.clever_2

import androidx.lifecycle.ViewModel
import com.example.clever_2.core.domain.model.distinctByIdentity
import com.example.clever_2.core.domain.model.identityKey
import com.example.clever_2.core.model.KnownDevice
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class KnownDevicesViewModel @Inject constructor() : ViewModel() {

    private val _devices = MutableStateFlow<List<KnownDevice>>(emptyList())
    val devices: StateFlow<List<KnownDevice>> = _devices.asStateFlow()

    /** Replace entire list. Deduplicates defensively. */
    fun setDevices(newDevices: List<KnownDevice>) {
        _devices.value = newDevices.distinctByIdentity()
    }

    /**
     * Upsert by identity key, not just MAC.
     * If a device with the same identity already exists — update it in place
     * and remove any later duplicates with the same identity. Otherwise insert at the front.
     */
    fun upsertDevice(device: KnownDevice) {
        val current = _devices.value
        val key = device.identityKey()
        val existingIndex = current.indexOfFirst { it.identityKey() == key }
        // Drop other devices sharing identity with this one (e.g. accidentally duplicated entries).
        val withoutDuplicates = current.filterIndexed { i, d ->
            i == existingIndex || d.identityKey() != key
        }
        _devices.value = if (existingIndex >= 0) {
            // existingIndex still points at the same entry. It is the first match, so every
            // duplicate the filter drops lies after it.
            withoutDuplicates.toMutableList().also { it[existingIndex] = device }
        } else {
            // New identities go to the front of the list.
            listOf(device) + withoutDuplicates
        }
    }

    /**
     * Matches by MAC, not identity key, so every entry with this MAC is removed.
     */
    fun removeDevice(mac: String) {
        _devices.value = _devices.value.filterNot { it.macAddress == mac }
    }

    /**
     * Applies to every entry with this MAC. An unknown MAC leaves the contents unchanged.
     */
    fun updateRssi(mac: String, rssi: Int) {
        _devices.value = _devices.value.map {
            if (it.macAddress == mac) it.copy(liveRssi = rssi) else it
        }
    }

    fun updateConnected(mac: String, connected: Boolean) {
        _devices.value = _devices.value.map {
            if (it.macAddress == mac) it.copy(isConnected = connected) else it
        }
    }
}
