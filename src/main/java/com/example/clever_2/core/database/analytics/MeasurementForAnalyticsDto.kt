package com.example.clever_2.core.database.analytics

/**
 * DTO измерения для аналитики: показания датчиков и метаданные пробы.
 */
data class MeasurementForAnalyticsDto(
    val id: Long,
    val timestamp: Long,
    
    // Показания датчиков
    val fat: Double?,           // Жир
    val protein: Double?,       // Белок
    val somo: Double?,          // СОМО
    val density: Double?,       // Плотность
    val water: Double?,         // Вода
    val lactose: Double?,       // Лактоза
    val salts: Double?,         // Соли
    val freezingPoint: Double?, // Точка замерзания
    val temperature: Double?,   // Температура
    val gso: Double?,           // ГСО
    val smo: Double?,           // СМО
    val milkYield: Double?,     // Надой молока
    
    // Метаданные
    val farmName: String?,
    val cowId: String?,
    val sampleType: String?,
    val milkingTime: String?,   // Время доения
    val lactationStage: String?, // Стадия лактации
    val feedType: String?       // Тип корма
)
