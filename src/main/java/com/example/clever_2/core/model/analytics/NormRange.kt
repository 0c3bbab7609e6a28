package com.example.clever_2.core.model.analytics

/**
 * Нижняя и верхняя границы, в пределах которых показатель считается
 * нормальным (соответствующим требованиям качества молока).
 *
 * Любое из значений может быть `null`, что означает одностороннее ограничение
 */
data class NormRange(val min: Double?, val max: Double?) {
    /**
     * A null value is never inside. Bounds are inclusive, so 4.2 passes the FAT norm.
     */
    fun isInside(v: Double?): Boolean =
        v != null && (min == null || v >= min) && (max == null || v <= max)
}
