/*
 * Models a chart result as one of two cases: bars of one metric per category along an axis, or
 * several metric point series sharing one x axis.
 */
package com.example.clever_2.core.model.analytics

sealed class CustomScatterData {

    data class BarEntry(
        val category: String,
        val value: Double,
        val count: Int
    )

    data class CategoricalBar(
        val xAxis: AnalyticsAxis,
        val metric: Metric,
        val bars: List<BarEntry>
    ) : CustomScatterData()

    data class MetricSeries(
        val metric: Metric,
        val points: List<ScatterPoint>
    )

    data class MultiSeriesScatter(
        val xAxis: AnalyticsAxis,
        val series: List<MetricSeries>
    ) : CustomScatterData()
}
