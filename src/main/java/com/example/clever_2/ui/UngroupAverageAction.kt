/*
 * Binds one measurement to the ungroup-average callback and forwards it unchanged each time the
 * action is invoked.
 */
package com.example.clever_2.ui

import com.example.clever_2.Measurement

private class UngroupAverageAction(
    private val onUngroupAverage: (Measurement) -> Unit,
    private val measurement: Measurement
) : () -> Unit {
    override fun invoke() {
        onUngroupAverage(measurement)
    }
}
