package com.example.clever_2.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Сущность истории измерений.
 */
@Entity(tableName = "history_records")
data class HistoryRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "timestamp") val timestamp: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "deviceId") val deviceId: String,
    @ColumnInfo(name = "calibration") val calibration: Int,
    @ColumnInfo(name = "rawData") val rawData: String,
    @ColumnInfo(name = "rawHex") val rawHex: String
)
