/*
 * Holds one day's aggregates: dayStartMillis marks the day, each avg field is a nullable average
 * of one measured value, and count is an integer total.
 */
package com.example.clever_2.core.database.analytics

data class DayStatsDto(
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
    val count: Int
)
