/*
 * Binds one measurement to a share callback and forwards it unchanged each time the action is
 * invoked.
 */
package com.example.clever_2.ui

import com.example.clever_2.Measurement

private class ShareMeasurementAction(
    private val onShareMeasurement: (Measurement) -> Unit,
    private val measurement: Measurement
) : () -> Unit {
    override fun invoke() {
        onShareMeasurement(measurement)
    }
}
