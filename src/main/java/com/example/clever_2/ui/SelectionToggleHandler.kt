/*
 * Handles a selection toggle for one measurement by replacing the whole selected set held in
 * shared Compose state.
 */
package com.example.clever_2.ui

import androidx.compose.runtime.MutableState
import com.example.clever_2.Measurement

private class SelectionToggleHandler(
    private val measurement: Measurement,
    private val selectedMeasurements: MutableState<Set<Measurement>>
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // At most three measurements can be selected at once
        selectedMeasurements.value = if (selected) {
            // With three already selected, the set is returned unchanged. Adding a measurement
            // that is already present or removing an absent one also leaves it as is.
            if (selectedMeasurements.value.size < 3) selectedMeasurements.value + measurement else selectedMeasurements.value
        } else selectedMeasurements.value - measurement
    }
}
