/*
 * Holds fixed quality bounds for six milk metrics and maps a Metric to its range, where a null
 * bound leaves that side open.
 */
package com.example.clever_2.core.model.analytics

/**
 * Нормативные диапазоны показателей лабораторного анализа.
 */
object MetricNorms {

    val FAT          = NormRange(3.4, 4.2)

    val PROTEIN      = NormRange(3.0, 3.5)

    val SOMO         = NormRange(8.2, null)

    val DENSITY      = NormRange(1027.0, 1032.0)

    val WATER        = NormRange(null,  6.0)


    val FREEZING_POINT = NormRange(null, -0.52)

    /**
     * LACTOSE, SALTS, TEMPERATURE, SMO and MILK_YIELD have no range here and yield null, so no
     * norm check applies to them.
     */
    fun forMetric(m: Metric): NormRange? = when (m) {
        Metric.FAT             -> FAT
        Metric.PROTEIN         -> PROTEIN
        Metric.SOMO            -> SOMO
        Metric.DENSITY         -> DENSITY
        Metric.WATER           -> WATER
        Metric.FREEZING_POINT  -> FREEZING_POINT
        else                   -> null
    }
}
