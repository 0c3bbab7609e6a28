/*
 * Saves the device view model's current known-device list through the main view model.
 */
package com.example.clever_2

internal suspend fun MainActivity.saveKnownDevicesAfterForget() {
    mainViewModel.saveKnownDevices(knownDevicesViewModel.devices.value)
}
