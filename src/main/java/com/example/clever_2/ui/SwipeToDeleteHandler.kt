/*
 * Decides on swipe-to-dismiss state changes for one measurement's row. An end-to-start swipe
 * records the measurement for deletion, but no change is ever confirmed.
 */
package com.example.clever_2.ui

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState
import com.example.clever_2.Measurement

private class SwipeToDeleteHandler(
    private val measurement: Measurement,
    private val measurementToDelete: MutableState<Measurement?>
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        if (value == SwipeToDismissBoxValue.EndToStart) {
            measurementToDelete.value = measurement
            // Returning false rejects the dismissed state, so the row stays in place even though
            // the measurement was recorded.
            return false
        }
        // Any other value is rejected without touching state.
        return false
    }
}
