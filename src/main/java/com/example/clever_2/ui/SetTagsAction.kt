/*
 * When invoked, stores its measurement in the shared nullable tags state, replacing any
 * measurement held there before.
 */
package com.example.clever_2.ui

import androidx.compose.runtime.MutableState
import com.example.clever_2.Measurement

private class SetTagsAction(
    private val measurement: Measurement,
    private val tagsMeasurement: MutableState<Measurement?>
) : () -> Unit {
    override fun invoke() {
        tagsMeasurement.value = measurement
    }
}
