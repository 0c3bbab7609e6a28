/*
 * Declaration order sets the sequence that OnboardingState.steps exposes.
 */
package com.example.clever_2.ui.onboarding

enum class OnboardingStep {
    DEVICE_CARD,
    CONNECT_BUTTON,
    TAGS_BUTTON,
    SESSION_FEED,
    CALCULATE_AVERAGE,
    SAVE_BUTTON,
    NOTEBOOK_TAB,
    ANALYTICS_BUTTON
}
