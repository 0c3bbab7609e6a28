package com.example.clever_2.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Основная Entity анализа.
 */
@Entity(
    tableName = "measurements",
    indices = [Index("deviceId"), Index("farmName"), Index("timestamp"), Index("sampleType")]
)
data class MeasurementEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val deviceId: String,
    val calibration: Int,
    val rawData: String,
    val rawHex: String, // сырые данные в hex формате

    // ========== Milk composition ==========
    val fat: Double? = null,
    val protein: Double? = null,
    val somo: Double? = null,        // СОМО
    val density: Double? = null,
    val water: Double? = null,
    val lactose: Double? = null,            // Лактоза
    val salts: Double? = null,              // Соли
    val freezingPoint: Double? = null,      // Т.замерзания
    val temperature: Double? = null,        // Температура
    val gso: Double? = null,                // ГСО
    val smo: Double? = null,                // СМО
    val homog: Double? = null,              // Гомог

    // ========== Farm ==========
    val farmName: String? = null,           // Название фермы
    val farmInn: String? = null,            // ИНН фермы
    val farmLocation: String? = null,       // Местоположение фермы
    val herdSize: Int? = null,              // Размер стада

    // ========== Metadata ==========
    val sampleType: String? = null,         // Тип пробы
    val sampleNumber: String? = null,       // Номер пробы
    val cowId: String? = null,              // ID коровы
    val milkingTime: String? = null,        // Время доения
    val lactationStage: String? = null,     // Стадия лактации
    val sampleTemp: Float? = null,          // Температура пробы
    val acidity: Float? = null,             // Кислотность
    val preservative: String? = null,       // Консерватор
    val samplePrep: String? = null,         // Подготовка пробы
    val feedType: String? = null,           // Тип корма
    val feedChange: String? = null,         // Изменение рациона
    val healthNotes: String? = null,        // Заметки о здоровье
    val milkYield: Double? = null,          // Удой
    val comment: String? = null,
    val customTags: String? = null
)
