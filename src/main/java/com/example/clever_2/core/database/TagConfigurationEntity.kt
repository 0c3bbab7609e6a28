/*
 * Room table row describing a configurable tag: display name, unique key, value type, optional
 * options text, quick and active flags, and a sort position.
 */
package com.example.clever_2.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Because of the composite unique index, two rows may share a sortOrder only when one is active
 * and the other is not.
 */
@Entity(
    tableName = "tag_configurations",
    indices = [
        Index("sortOrder"), Index("isQuick"), Index("isActive"),
        Index(value = ["key"], unique = true), Index(value = ["sortOrder", "isActive"], unique = true)
    ]
)
data class TagConfigurationEntity(
    @PrimaryKey(autoGenerate = true)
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
