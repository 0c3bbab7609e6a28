/*
 * Pairs a tag key and label with the tag values selected.
 */
package com.example.clever_2.core.model.analytics

data class AnalyticsFilter(
    val tagKey: String,
    val tagLabel: String,
    val selectedValues: Set<String>
)
