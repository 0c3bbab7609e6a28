/*
 * Describes one tag: name, key, type, optional options text, quick and active flags, and a sort
 * position.
 */
package com.example.clever_2.core.model

import com.example.clever_2.core.database.TagType

data class TagConfiguration(
    val id: Long = 0,
    val deviceId: String = "",
    val name: String,
    val key: String,
    val type: TagType,
    val options: String? = null,
    val isQuick: Boolean = false,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
