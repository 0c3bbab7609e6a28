/*
 * Binds one measurement to a copy callback, giving a no-argument row action that forwards it.
 */
package com.example.clever_2.ui

import com.example.clever_2.Measurement

internal class RowCopyAction(
    private val onCopyMeasurement: (Measurement) -> Unit,
    private val measurement: Measurement
) : () -> Unit {
    override fun invoke() {
        onCopyMeasurement(measurement)
    }
}
