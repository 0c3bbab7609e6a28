/*
 * Declares the analytics queries over a from–to time window. Each query suspends and wraps its
 * answer in Result, so failure can be reported through the return value. Most queries take
 * optional farm and cow filters. The grouping and scatter calls take Metric values that choose
 * which reading to aggregate or plot. generateTestData is the only member that returns nothing.
 */
package com.example.clever_2.core.model.repository

import com.example.clever_2.core.database.analytics.MeasurementForAnalyticsDto
import com.example.clever_2.core.model.analytics.DayStats
import com.example.clever_2.core.model.analytics.GroupStats
import com.example.clever_2.core.model.analytics.Metric
import com.example.clever_2.core.model.analytics.ScatterPoint

/**
 * The time bounds are plain Long values, and the interface does not fix their unit or say whether
 * the upper bound is inclusive. getUniqueTagValues takes a free tagKey string, while the
 * measurement query filters on four named tag lists.
 */
interface AnalyticsRepository {

    /** Выборка измерений с фильтрами по тегам (пустой список = без фильтра, null-поля пропускаются). */
    suspend fun getMeasurementsForAnalytics(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?,
        sampleType: List<String>?,
        milkingTime: List<String>?,
        lactationStage: List<String>?,
        feedType: List<String>?
    ): Result<List<MeasurementForAnalyticsDto>>

    /** Статистика по дням */
    suspend fun statsByDay(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?
    ): Result<List<DayStats>>

    /** Сравнение типов проб. */
    suspend fun groupBySampleType(
        from: Long,
        to: Long,
        farm: String?,
        metric: Metric
    ): Result<List<GroupStats>>

    /** Сравнение ферм. */
    suspend fun groupByFarm(
        from: Long,
        to: Long,
        metric: Metric
    ): Result<List<GroupStats>>

    /** Точки для диаграммы рассеяния. */
    suspend fun scatterForMetrics(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?,
        xMetric: Metric,
        yMetric: Metric
    ): Result<List<ScatterPoint>>

    /** Уникальные значения тегов для автодополнения. */
    suspend fun getUniqueTagValues(
        tagKey: String,
        from: Long,
        to: Long,
        farm: String?
    ): Result<List<String>>

    /** Генерация тестовых данных. */
    suspend fun generateTestData()
}
