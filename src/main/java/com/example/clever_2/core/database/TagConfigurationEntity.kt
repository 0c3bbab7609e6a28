package com.example.clever_2.core.database

/**
 * id defaults to 0 and createdAt to epoch millis taken at construction.
 */
data class TagConfigurationEntity(
    val id: Long = 0,
    val name: String,
    val key: String,
    val type: TagType,
    val options: String? = null,
    val isQuick: Boolean = false,
    val sortOrder: Int = 0,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
