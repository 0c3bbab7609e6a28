/*
 * When invoked, stores its measurement in the shared nullable sample-number state, replacing any
 * measurement held there before.
 */
package com.example.clever_2.ui

import androidx.compose.runtime.MutableState
import com.example.clever_2.Measurement

private class SetSampleNumberAction(
    private val measurement: Measurement,
    private val sampleNumberMeasurement: MutableState<Measurement?>
) : () -> Unit {
    override fun invoke() {
        sampleNumberMeasurement.value = measurement
    }
}
