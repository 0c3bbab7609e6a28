/*
 * Pairs a group key with a nullable average and an integer count.
 */
package com.example.clever_2.core.database.analytics

data class GroupDto(
    val groupKey: String,
    val avg: Double?,
    val count: Int
)
