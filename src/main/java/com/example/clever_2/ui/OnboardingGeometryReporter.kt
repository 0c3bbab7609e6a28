/*
 * Reports where a laid-out element sits on screen to the onboarding state, as the target of the
 * SESSION_FEED step. Each time it is invoked with layout coordinates, it builds a rectangle
 * relative to the root and passes it along with a 12 dp value.
 */
package com.example.clever_2.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp

import com.example.clever_2.ui.onboarding.OnboardingState
import com.example.clever_2.ui.onboarding.OnboardingStep

internal class OnboardingGeometryReporter(
    private val onboardingState: OnboardingState?
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // With no onboarding state, nothing is reported. Width and height are the measured pixel
        // size, converted to floats.
        onboardingState?.setTargetGeometry(
            OnboardingStep.SESSION_FEED,
            androidx.compose.ui.geometry.Rect(
                offset = coordinates.positionInRoot(),
                size = androidx.compose.ui.geometry.Size(
                    coordinates.size.width.toFloat(),
                    coordinates.size.height.toFloat()
                )
            ),
            12.dp
        )
    }
}
