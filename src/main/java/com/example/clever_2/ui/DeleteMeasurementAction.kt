/*
 * When invoked, stores its measurement in the shared pending-deletion state, replacing any earlier
 * value. It deletes nothing itself.
 */
package com.example.clever_2.ui

import androidx.compose.runtime.MutableState
import com.example.clever_2.Measurement

private class DeleteMeasurementAction(
    private val measurement: Measurement,
    private val measurementToDelete: MutableState<Measurement?>
) : () -> Unit {
    override fun invoke() {
        measurementToDelete.value = measurement
    }
}
