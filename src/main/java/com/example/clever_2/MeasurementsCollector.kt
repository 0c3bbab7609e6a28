/*
 * Each emitted measurement list replaces the measurements field of the activity's UI state, and
 * update leaves the other fields unchanged.
 */
package com.example.clever_2

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MeasurementsCollector(
    private val activity: MainActivity
) : FlowCollector<List<Measurement>> {
    override suspend fun emit(value: List<Measurement>) {
        activity.uiState.update {
            it.copy(measurements = value)
        }
    }
}
