/*
 * Starts five coroutines in the given scope, each collecting one view-model flow and pushing its
 * values into the activity's views. Filters and selected metrics go through helper functions, and
 * x-axis values go through an AnalyticsAxisCollector. The date range selects a period chip, and
 * scatter data either shows a status message or is drawn by updateCustomChart.
 */
package com.example.clever_2

import android.widget.Spinner
import androidx.core.view.isVisible
import com.example.clever_2.core.model.analytics.AnalyticsAxis
import com.example.clever_2.core.model.analytics.Metric
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import kotlin.enums.EnumEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal fun AnalyticsActivity.launchCollectors(
    scope: CoroutineScope,
    chipGroupFilters: ChipGroup,
    allMetrics: EnumEntries<Metric>,
    chipGroupMetrics: ChipGroup,
    toggleChartMode: MaterialButtonToggleGroup,
    layoutGroupBy: TextInputLayout,
    groupAxes: List<AnalyticsAxis.TagAxis>,
    spinnerGroupBy: Spinner,
    chipGroupPeriods: ChipGroup
) {
    scope.launch { collectActiveFilters(chipGroupFilters) }
    scope.launch { syncSelectedMetrics(allMetrics, chipGroupMetrics) }
    scope.launch {
        // The collector is given the metric chips, the chart-mode toggle, the group-by controls
        // and the activity itself.
        viewModel.xAxis.collect(
            AnalyticsAxisCollector(chipGroupMetrics, toggleChartMode, layoutGroupBy, groupAxes, spinnerGroupBy, this@launchCollectors)
        )
    }
    scope.launch {
        viewModel.dateRange.collect { range ->
            // Period chips are laid out in DateRange declaration order.
            val index = AnalyticsViewModel.DateRange.values().indexOf(range)
            // indexOf gives -1 for a range missing from values(), so no chip is touched; the third
            // entry maps to child 2.
            if (index >= 0) {
                val chip = chipGroupPeriods.getChildAt(index) as? Chip
                // A chip that is already checked is left unchanged.
                if (chip != null && !chip.isChecked) chip.isChecked = true
            }
        }
    }
    scope.launch {
        // collectLatest abandons an unfinished update once a newer state arrives.
        viewModel.scatterData.collectLatest { state ->
            when (state) {
                is AnalyticsViewModel.LoadState.Loading -> {
                    // All three charts are hidden while loading or on error, so only the summary
                    // text is shown.
                    lineChart.isVisible = false
                    scatterChart.isVisible = false
                    barChart.isVisible = false
                    textSummary.text = "Загрузка данных..."
                }
                is AnalyticsViewModel.LoadState.Error -> {
                    lineChart.isVisible = false
                    scatterChart.isVisible = false
                    barChart.isVisible = false
                    textSummary.text = "Ошибка: ${state.exception.message ?: "Неизвестная ошибка"}"
                }
                is AnalyticsViewModel.LoadState.Success -> updateCustomChart(state.data)
            }
        }
    }
}
