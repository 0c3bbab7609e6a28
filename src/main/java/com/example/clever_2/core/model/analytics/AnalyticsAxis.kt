/*
 * Defines the axes a chart can use: a measured metric, a tag key with its label, or the timestamp,
 * each carrying the name shown for it.
 */
package com.example.clever_2.core.model.analytics

sealed class AnalyticsAxis(val displayName: String) {
    data class MetricAxis(val metric: Metric) : AnalyticsAxis(metric.displayName)
    data class TagAxis(val key: String, val label: String) : AnalyticsAxis(label)
    object TimestampAxis : AnalyticsAxis("Время")

    /**
     * Metric and timestamp axes count as numeric and tag axes as categorical, so exactly one of
     * these two flags holds for any axis.
     */
    val isNumeric: Boolean
        get() = this is MetricAxis || this is TimestampAxis

    val isCategorical: Boolean
        get() = this is TagAxis

    companion object {
        /**
         * Builds a new list on each call, with eleven metric axes first, then six tag axes, and
         * the timestamp axis last.
         */
        fun allAvailable(): List<AnalyticsAxis> = listOf(
            MetricAxis(Metric.FAT),
            MetricAxis(Metric.PROTEIN),
            MetricAxis(Metric.DENSITY),
            MetricAxis(Metric.SOMO),
            MetricAxis(Metric.WATER),
            MetricAxis(Metric.LACTOSE),
            MetricAxis(Metric.SALTS),
            MetricAxis(Metric.FREEZING_POINT),
            MetricAxis(Metric.TEMPERATURE),
            MetricAxis(Metric.SMO),
            MetricAxis(Metric.MILK_YIELD),
            TagAxis("farmName", "Ферма"),
            TagAxis("cowId", "Корова"),
            TagAxis("sampleType", "Тип пробы"),
            TagAxis("milkingTime", "Время дойки"),
            TagAxis("lactationStage", "Стадия лактации"),
            TagAxis("feedType", "Тип рациона"),
            TimestampAxis
        )
    }
}
