package com.example.clever_2.core.model.analytics

/**
 * точки на диаграмме рассеяния, расположение и принадлежность
 *
 * @property x Значение показателя по оси X
 * @property y Значение показателя по оси Y
 * @property id Идентификатор измерения
 * @property timestamp Временная метка измерения
 */
data class ScatterPoint(
    val x: Double?,
    val y: Double?,
    val id: Long,
    val timestamp: Long
)
