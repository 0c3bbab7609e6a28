/*
 * Maps TagType to and from its constant name, so Room stores it as text.
 */
package com.example.clever_2.core.database

import androidx.room.TypeConverter

/**
 * Конвертеры типов для Room.
 */
class Converters {

    @TypeConverter
    fun fromTagType(value: TagType): String = value.name

    /**
     * Throws IllegalArgumentException if a stored name matches no TagType constant, such as after
     * a rename.
     */
    @TypeConverter
    fun toTagType(value: String): TagType = TagType.valueOf(value)
}
