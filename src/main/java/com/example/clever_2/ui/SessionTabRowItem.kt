package com.example.clever_2.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.example.clever_2.Measurement
import com.example.clever_2.ui.onboarding.OnboardingState
import com.example.clever_2.ui.theme.BrandBlueContainer

/**
 * Card for one measurement row; tapping copies it and selection changes the container colour.
 */
private class SessionTabRowItem(
    private val onCopyMeasurement: (Measurement) -> Unit,
    private val measurement: Measurement,
    private val index: Int,
    private val onboardingState: OnboardingState?,
    private val isSelected: Boolean,
    private val onShareMeasurement: (Measurement) -> Unit,
    private val selectedMeasurements: MutableState<Set<Measurement>>,
    private val sampleNumberMeasurement: MutableState<Measurement?>,
    private val tagsMeasurement: MutableState<Measurement?>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable(
                    onClick = remember(onCopyMeasurement, measurement) {
                        // Remembered per callback and measurement, so recompositions keep the same
                        // click handler until either changes.
                        RowCopyAction(onCopyMeasurement, measurement)
                    }
                )
                .then(
                    if (index == 0) {
                        // The first row is the target of the session feed onboarding step
                        Modifier.onGloballyPositioned(remember(onboardingState) {
                            // Keyed on onboardingState so a replaced state gets a reporter bound
                            // to it.
                            OnboardingGeometryReporter(onboardingState)
                        })
                    } else {
                        // Other rows get an empty modifier, leaving the chain unchanged.
                        Modifier
                    }
                ),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) BrandBlueContainer else MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // Row content gets the shared selection, sample-number and tags states to update
            // directly.
            SessionTabRowContent(
                measurement = measurement,
                isSelected = isSelected,
                onShareMeasurement = onShareMeasurement,
                selectedMeasurements = selectedMeasurements,
                sampleNumberMeasurement = sampleNumberMeasurement,
                tagsMeasurement = tagsMeasurement
            )
        }
    }
}
