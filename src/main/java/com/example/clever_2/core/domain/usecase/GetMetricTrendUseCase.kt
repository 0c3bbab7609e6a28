/*
 * Builds a daily trend for one metric. It fetches per-day stats from the repository and keeps only
 * the days that have a value for the metric. It then attaches their mean, the metric's norm range
 * and a direction label. A repository failure passes through map unchanged, and only a success is
 * transformed.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.analytics.DayStats
import com.example.clever_2.core.model.analytics.Metric
import com.example.clever_2.core.model.analytics.MetricNorms
import com.example.clever_2.core.model.analytics.NormRange
import com.example.clever_2.core.model.repository.AnalyticsRepository
import javax.inject.Inject
import kotlin.math.abs

class GetMetricTrendUseCase @Inject constructor(
    private val repo: AnalyticsRepository
) {
    data class Params(
        val from: Long,
        val to: Long,
        val farm: String? = null,
        val cow: String? = null,
        val metric: Metric
    )

    data class Point(val xMillis: Long, val y: Double)

    data class TrendData(
        val metric: Metric,
        val points: List<Point>,
        val avg: Double?,
        val norm: NormRange?,
        val trend: Trend
    )

    enum class Trend { UP, DOWN, FLAT }

    suspend operator fun invoke(params: Params): Result<TrendData> {
        val result = repo.statsByDay(params.from, params.to, params.farm, params.cow)

        return result.map { days: List<DayStats> ->
            val pts = days.mapNotNull { d ->
                d.valueFor(params.metric)?.let { Point(d.dayStartMillis, it) }
            }
            // Null when no day gave a value, for example when the range is empty.
            val avg = pts.map { it.y }.averageOrNull()
            val norm = MetricNorms.forMetric(params.metric)
            val trend = computeTrend(pts)
            TrendData(params.metric, pts, avg, norm, trend)
        }
    }

    private fun computeTrend(points: List<Point>): Trend {
        // сравнить среднее второй половины точек со средним первой половины
        if (points.size < 2) return Trend.FLAT
        // Each half takes size / 2 points from its end, so with an odd count the middle point is
        // skipped. With five points, the mean of points 1 and 2 is compared with the mean of
        // points 4 and 5.
        val head = points.take(points.size / 2).map { it.y }.averageOrNull()
        val tail = points.takeLast(points.size / 2).map { it.y }.averageOrNull()
        if (head == null || tail == null) return Trend.FLAT
        val delta = tail - head
        return when {
            // The 0.02 threshold is an absolute difference in the metric's own values, not a
            // proportion of them.
            abs(delta) < 0.02 -> Trend.FLAT
            delta > 0 -> Trend.UP
            else -> Trend.DOWN
        }
    }

    private fun List<Double>.averageOrNull(): Double? =
        if (isEmpty()) null else average()
}
