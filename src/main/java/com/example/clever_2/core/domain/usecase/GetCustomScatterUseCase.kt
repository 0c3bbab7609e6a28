/*
 * Turns a time range, tag filters, an X-axis choice and a set of metrics into chart data. Filter
 * selections are read by tag key and passed to the repository query. A successful list becomes one
 * scatter series per metric on a timestamp axis, or averaged bars per category on a tag axis.
 * Repository failures pass through the Result untouched. Any other axis throws
 * IllegalArgumentException out of invoke, because Result.map does not catch it.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.database.analytics.MeasurementForAnalyticsDto
import com.example.clever_2.core.model.analytics.AnalyticsAxis
import com.example.clever_2.core.model.analytics.AnalyticsFilter
import com.example.clever_2.core.model.analytics.CustomScatterData
import com.example.clever_2.core.model.analytics.Metric
import com.example.clever_2.core.model.analytics.ScatterPoint
import com.example.clever_2.core.model.repository.AnalyticsRepository
import javax.inject.Inject

class GetCustomScatterUseCase @Inject constructor(
    private val repo: AnalyticsRepository
) {
    data class Params(
        val from: Long,
        val to: Long,
        val filters: List<AnalyticsFilter>,
        val xAxis: AnalyticsAxis,
        val metrics: Set<Metric>
    )

    suspend operator fun invoke(params: Params): Result<CustomScatterData> {
        // извлекаем значения фильтров по tagKey
        val farmNameFilter = params.filters.find { it.tagKey == "farmName" }?.selectedValues?.firstOrNull()?.takeIf { it.isNotEmpty() }
        val cowIdFilter = params.filters.find { it.tagKey == "cowId" }?.selectedValues?.firstOrNull()?.takeIf { it.isNotEmpty() }
        /**
         * These four keys pass every selected value as a list, and an empty selection becomes
         * null, meaning unfiltered.
         */
        val sampleTypeFilter = params.filters.find { it.tagKey == "sampleType" }?.selectedValues?.toList()?.takeIf { it.isNotEmpty() }
        val milkingTimeFilter = params.filters.find { it.tagKey == "milkingTime" }?.selectedValues?.toList()?.takeIf { it.isNotEmpty() }
        val lactationFilter = params.filters.find { it.tagKey == "lactationStage" }?.selectedValues?.toList()?.takeIf { it.isNotEmpty() }
        val feedTypeFilter = params.filters.find { it.tagKey == "feedType" }?.selectedValues?.toList()?.takeIf { it.isNotEmpty() }

        val measurementsResult = repo.getMeasurementsForAnalytics(
            from = params.from,
            to = params.to,
            farm = farmNameFilter,
            cow = cowIdFilter,
            sampleType = sampleTypeFilter,
            milkingTime = milkingTimeFilter,
            lactationStage = lactationFilter,
            feedType = feedTypeFilter
        )

        return measurementsResult.map { list ->
            when (params.xAxis) {
                is AnalyticsAxis.TimestampAxis -> {
                    // There is one series per metric in set order, and an empty metric set yields
                    // no series.
                    val seriesList = params.metrics.map { metric ->
                        val points = list.mapNotNull { item ->
                            val v = extractMetricValue(item, metric)
                            // Measurements lacking this metric are dropped, so series can differ
                            // in length. x is the timestamp as a Double.
                            if (v == null) null else ScatterPoint(x = item.timestamp.toDouble(), y = v, id = item.id, timestamp = item.timestamp)
                        }
                        CustomScatterData.MetricSeries(metric, points)
                    }
                    CustomScatterData.MultiSeriesScatter(params.xAxis, seriesList)
                }
                is AnalyticsAxis.TagAxis -> {
                    // The bar chart shows only the first metric, falling back to FAT when the set
                    // is empty.
                    val metric = params.metrics.firstOrNull() ?: Metric.FAT
                    // группируем по значению тега
                    val grouped = list.groupBy { extractCategory(it, params.xAxis) ?: "Неизвестно" }
                    val entries = grouped.map { (category, items) ->
                        val values = items.mapNotNull { extractMetricValue(it, metric) }
                        // For values 3.5, null and 4.0, avg is 3.75 and the count is 2. A category
                        // with no values gets 0.0 and a count of 0.
                        val avg = if (values.isEmpty()) 0.0 else values.average()
                        CustomScatterData.BarEntry(category, avg, values.size)
                    }.sortedByDescending { it.value }
                    CustomScatterData.CategoricalBar(params.xAxis, metric, entries)
                }
                else -> throw IllegalArgumentException("Неподдерживаемая ось X")
            }
        }
    }

    /**
     * The when has no else branch, so adding a Metric constant fails to compile until it is mapped
     * here.
     */
    private fun extractMetricValue(m: MeasurementForAnalyticsDto, metric: Metric): Double? {
        return when (metric) {
            Metric.FAT -> m.fat
            Metric.PROTEIN -> m.protein
            Metric.SOMO -> m.somo
            Metric.DENSITY -> m.density
            Metric.WATER -> m.water
            Metric.LACTOSE -> m.lactose
            Metric.SALTS -> m.salts
            Metric.FREEZING_POINT -> m.freezingPoint
            Metric.TEMPERATURE -> m.temperature
            Metric.SMO -> m.smo
            Metric.MILK_YIELD -> m.milkYield
        }
    }

    private fun extractCategory(m: MeasurementForAnalyticsDto, axis: AnalyticsAxis): String? {
        return when (axis) {
            is AnalyticsAxis.TagAxis -> {
                // These keys match the filter keys read in invoke.
                when (axis.key) {
                    "farmName" -> m.farmName
                    "cowId" -> m.cowId
                    "sampleType" -> m.sampleType
                    "milkingTime" -> m.milkingTime
                    "lactationStage" -> m.lactationStage
                    "feedType" -> m.feedType
                    else -> null
                }
            }
            else -> null
        }
    }
}
