/*
 * Keeps one OnboardingState across recompositions. A new onTabSelected instance replaces it and
 * drops all stored geometries.
 */
@file:JvmName("OnboardingStateKt")

package com.example.clever_2.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberOnboardingState(
    onTabSelected: (Int) -> Unit
): OnboardingState {
    return remember(onTabSelected) {
        OnboardingState(onTabSelected)
    }
}
