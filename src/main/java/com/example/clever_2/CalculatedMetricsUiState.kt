/*
 * UI state for calculated metrics: Loading until results arrive, then Success with outlier and
 * scatter-point counts, three optional trends and an optional group comparison.
 */
package com.example.clever_2

import com.example.clever_2.core.domain.usecase.GetMetricTrendUseCase
import com.example.clever_2.core.model.analytics.GroupStats

sealed class CalculatedMetricsUiState {
    object Loading : CalculatedMetricsUiState()
    data class Success(
        val outliersCount: Int,
        val totalScatterPoints: Int,
        val fatTrend: GetMetricTrendUseCase.Trend?,
        val proteinTrend: GetMetricTrendUseCase.Trend?,
        val somoTrend: GetMetricTrendUseCase.Trend?,
        val groupComparison: List<GroupStats>?
    ) : CalculatedMetricsUiState()
}
