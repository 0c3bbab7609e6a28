package com.example.clever_2.core.model.analytics

/**
 * Average value for a single distinct value of a filter field.
 */
data class GroupStats(
    val groupKey: String,
    val avg: Double?,
    val count: Int,
)
