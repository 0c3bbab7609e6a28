/*
 * Binds one measurement to a copy callback and passes it on each time the action is invoked.
 */
package com.example.clever_2.ui

import com.example.clever_2.Measurement

private class CopyMeasurementAction(
    private val onCopyMeasurement: (Measurement) -> Unit,
    private val measurement: Measurement
) : () -> Unit {
    override fun invoke() {
        onCopyMeasurement(measurement)
    }
}
