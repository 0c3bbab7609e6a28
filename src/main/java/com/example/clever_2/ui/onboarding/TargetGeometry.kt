/*
 * Equality compares rect and cornerRadius, which setTargetGeometry relies on.
 */
package com.example.clever_2.ui.onboarding

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

data class TargetGeometry(
    val rect: Rect,
    val cornerRadius: Dp
)
