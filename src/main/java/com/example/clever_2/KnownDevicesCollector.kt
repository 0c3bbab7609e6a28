/*
 * Each emitted list of known devices goes both into the activity's device view model and into its
 * UI state, so the two hold the same list.
 */
package com.example.clever_2

import com.example.clever_2.core.model.KnownDevice

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class KnownDevicesCollector(
    private val activity: MainActivity
) : FlowCollector<List<KnownDevice>> {
    override suspend fun emit(value: List<KnownDevice>) {
        activity.knownDevicesViewModel.setDevices(value)
        activity.uiState.update {
            it.copy(knownDevices = value)
        }
    }
}
