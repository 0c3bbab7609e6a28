/*
 * Keeps the metric chips' checked states in line with the view model's selected metrics, on every
 * emission.
 */
package com.example.clever_2

import com.example.clever_2.core.model.analytics.Metric
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlin.enums.EnumEntries

internal suspend fun AnalyticsActivity.syncSelectedMetrics(
    allMetrics: EnumEntries<Metric>,
    chipGroup: ChipGroup
) {
    viewModel.selectedMetrics.collect { selected ->
        // Chips are laid out in the same order as the metric entries
        allMetrics.forEachIndexed { index, metric ->
            (chipGroup.getChildAt(index) as? Chip)?.takeIf { it.isChecked != (metric in selected) }?.let {
                it.isChecked = metric in selected
            }
        }
    }
}
