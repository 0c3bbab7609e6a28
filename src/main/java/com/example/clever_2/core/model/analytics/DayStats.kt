/*
 * Holds the averaged milk-analysis readings and sample count for one time bucket, starting at
 * dayStartMillis; valueFor lets callers read any single average by Metric without naming its
 * field.
 */
package com.example.clever_2.core.model.analytics

/**
 * One bucket of averaged values for a single time period.
 */
data class DayStats(
    val dayStartMillis: Long,
    val avgFat: Double?,
    val avgProtein: Double?,
    val avgSomo: Double?,
    val avgDensity: Double?,
    val avgWater: Double?,
    val avgLactose: Double?,
    val avgSalts: Double?,
    val avgFreezingPoint: Double?,
    val avgTemperature: Double?,
    val avgGso: Double?,
    val avgSmo: Double?,
    val avgMilkYield: Double?,
    val count: Int,
) {
    /**
     * The when has no else branch, so adding a Metric constant will not compile until it is mapped
     * here.
     */
    fun valueFor(metric: Metric): Double? = when (metric) {
        Metric.FAT -> avgFat
        Metric.PROTEIN -> avgProtein
        Metric.SOMO -> avgSomo
        Metric.DENSITY -> avgDensity
        Metric.WATER -> avgWater
        Metric.LACTOSE -> avgLactose
        Metric.SALTS -> avgSalts
        Metric.FREEZING_POINT -> avgFreezingPoint
        Metric.TEMPERATURE -> avgTemperature
        Metric.SMO -> avgSmo
        Metric.MILK_YIELD -> avgMilkYield
    }
}
