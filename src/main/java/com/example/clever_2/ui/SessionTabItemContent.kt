package com.example.clever_2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.clever_2.Measurement
import com.example.clever_2.ui.onboarding.OnboardingState

/**
 * Renders one row of the session list by index: a section header, an averaged measurement, or a
 * plain measurement that can be swiped and selected.
 */
internal class SessionTabItemContent(
    private val items: List<Measurement>,
    private val onCopyMeasurement: (Measurement) -> Unit,
    private val onShareMeasurement: (Measurement) -> Unit,
    private val onUngroupAverage: (Measurement) -> Unit,
    private val measurementToDelete: MutableState<Measurement?>,
    private val selectedMeasurements: MutableState<Set<Measurement>>,
    private val onboardingState: OnboardingState,
    private val sampleNumberMeasurement: MutableState<Measurement?>,
    private val tagsMeasurement: MutableState<Measurement?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        val measurement = items[index]
        // Header is checked first, so an item flagged as both header and average renders as a
        // header.
        if (measurement.isHeader) {
            Text(
                text = measurement.rawData,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        } else if (measurement.isAverage) {
            // Averaged rows have no swipe or selection; their delete action sets the same
            // pending-deletion state as a swipe does.
            AveragedMeasurementCard(
                measurement,
                { onCopyMeasurement(measurement) },
                { onShareMeasurement(measurement) },
                { measurementToDelete.value = measurement },
                { onUngroupAverage(measurement) }
            )
        } else {
            // Read during composition, so the toggle below acts on this captured value and relies
            // on recomposition after each change.
            val isSelected = selectedMeasurements.value.contains(measurement)
            // A swipe only marks the measurement for deletion; the row itself stays in place
            val dismissState = rememberSwipeToDismissBoxState(
                confirmValueChange = { value ->
                    if (value == SwipeToDismissBoxValue.EndToStart) {
                        measurementToDelete.value = measurement
                    }
                    false
                },
                positionalThreshold = { totalDistance -> totalDistance * 0.5f }
            )
            // Only right-to-left swipes are enabled, matching the confirm check above. The swipe
            // must pass half the row width, e.g. 180 px on a 360 px row.
            SwipeToDismissBox(
                state = dismissState,
                backgroundContent = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.errorContainer)
                    )
                },
                modifier = Modifier,
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true
            ) {
                // Toggling assigns a new set instead of changing the old one, so the state holds a
                // different value and readers recompose.
                MeasurementCard(
                    measurement = measurement,
                    index = index,
                    onboardingState = onboardingState,
                    isSelected = isSelected,
                    onCopy = { onCopyMeasurement(measurement) },
                    onShare = { onShareMeasurement(measurement) },
                    onToggleSelection = {
                        selectedMeasurements.value =
                            if (isSelected) selectedMeasurements.value - measurement
                            else selectedMeasurements.value + measurement
                    },
                    onSampleNumberClick = { sampleNumberMeasurement.value = measurement },
                    onTagsClick = { tagsMeasurement.value = measurement }
                )
            }
        }
    }
}
