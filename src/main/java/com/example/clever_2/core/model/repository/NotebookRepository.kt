package com.example.clever_2.core.model.repository

import com.example.clever_2.core.model.Measurement
import com.example.clever_2.core.model.MeasurementRecord
import com.example.clever_2.core.model.Result
import com.example.clever_2.core.model.TagConfiguration
import kotlinx.coroutines.flow.Flow

/**
 * Most methods are keyed by deviceId, but the active-tag methods below take no device.
 */
interface NotebookRepository {
    /**
     * Получить список измерений для указанного устройства
     * @param deviceId идентификатор устройства
     * @return список измерений
     */
    suspend fun getMeasurementsForDevice(deviceId: String): List<Measurement>

    /**
     * Сохранить список измерений для устройства
     * @param deviceId идентификатор устройства
     * @param measurements список измерений для сохранения
     */
    suspend fun saveMeasurements(deviceId: String, measurements: List<Measurement>)

    /**
     * Получить конфигурации тегов для указанного устройства
     * @param deviceId идентификатор устройства
     * @return список конфигураций тегов
     */
    suspend fun getTagConfigurationsForDevice(deviceId: String): List<TagConfiguration>

    /**
     * Сохранить конфигурации тегов для устройства
     * @param deviceId идентификатор устройства
     * @param tags список конфигураций тегов для сохранения
     */
    suspend fun saveTagConfigurations(deviceId: String, tags: List<TagConfiguration>)
    /**
     * Unlike the save methods, this reports its outcome as this project's Result instead of Unit.
     */
    suspend fun insertMeasurementRecord(record: MeasurementRecord): Result<Unit>

    /**
     * This is for callers that need updates. getActiveTagConfigurations below gives a one-shot
     * read.
     */
    fun observeActiveTagConfigurations(): Flow<List<TagConfiguration>>
    suspend fun getActiveTagConfigurations(): List<TagConfiguration>
}
