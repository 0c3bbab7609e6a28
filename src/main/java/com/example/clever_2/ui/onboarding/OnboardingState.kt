/*
 * Stores, for each onboarding step, the bounds and corner radius of the element that step targets.
 * It uses a snapshot map, so composables that read an entry recompose when it changes. The tab
 * callback is only kept here.
 */
package com.example.clever_2.ui.onboarding

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class OnboardingState(
    val onTabSelected: (Int) -> Unit
) {
    val targetGeometries: SnapshotStateMap<OnboardingStep, TargetGeometry> = mutableStateMapOf()

    fun setTargetGeometry(step: OnboardingStep, rect: Rect, cornerRadius: Dp = 0.dp) {
        val current = targetGeometries[step]
        // A missing entry yields null, which never equals rect, so the first report is stored;
        // identical repeats skip the write and recomposition.
        if (current?.rect != rect || current?.cornerRadius != cornerRadius) {
            targetGeometries[step] = TargetGeometry(rect, cornerRadius)
        }
    }

    fun getTargetGeometry(step: OnboardingStep): TargetGeometry? {
        return targetGeometries[step]
    }

    val steps = OnboardingStep.entries.toTypedArray()
}
