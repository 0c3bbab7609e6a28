package com.example.clever_2.core.database.analytics

/**
 * DTO точки диаграммы рассеяния для аналитики.
 */
data class ScatterDto(
    val id: Long,
    val timestamp: Long,
    val x: Double?,
    val y: Double?
)
