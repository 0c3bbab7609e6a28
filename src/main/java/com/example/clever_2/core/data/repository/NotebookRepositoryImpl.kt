/*
 * Stores and loads measurements and tag configurations through the DAOs of an AppDatabase,
 * converting between database entities and domain models with private extension mappers. One-shot
 * reads take the first list a DAO flow emits and run on Dispatchers.IO.
 * observeActiveTagConfigurations instead returns a live mapped flow. Writes call the DAO inserts
 * one item at a time, and insertMeasurementRecord checks for a matching row before inserting and
 * wraps the outcome in Result.
 */
package com.example.clever_2.core.data.repository

import com.example.clever_2.core.database.AppDatabase
import com.example.clever_2.core.database.MeasurementEntity
import com.example.clever_2.core.database.TagConfigurationEntity
import com.example.clever_2.core.model.Measurement
import com.example.clever_2.core.model.MeasurementRecord
import com.example.clever_2.core.model.Result
import com.example.clever_2.core.model.TagConfiguration
import com.example.clever_2.core.model.repository.NotebookRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class NotebookRepositoryImpl(
    private val database: AppDatabase
) : NotebookRepository {

    /**
     * Only the first emission of the device's measurement flow is taken, so the caller gets a
     * snapshot rather than later updates.
     */
    override suspend fun getMeasurementsForDevice(deviceId: String): List<Measurement> = withContext(Dispatchers.IO) {
        database.measurementDao().getMeasurementsByDevice(deviceId).first().map { it.toDomain() }
    }

    /**
     * Each measurement gets its own insert call, and the deviceId argument replaces the device id
     * the measurement carries; an empty list inserts nothing.
     */
    override suspend fun saveMeasurements(deviceId: String, measurements: List<Measurement>) = withContext(Dispatchers.IO) {
        measurements.forEach { measurement ->
            database.measurementDao().insertMeasurement(measurement.toEntity(deviceId))
        }
    }
    
    /**
     * This reads the same active, ordered list as getActiveTagConfigurations, and deviceId takes
     * no part in the query.
     */
    override suspend fun getTagConfigurationsForDevice(deviceId: String): List<TagConfiguration> = withContext(Dispatchers.IO) {
        database.tagConfigurationDao().getAllActiveOrdered().first().map { it.toDomain() }
    }

    override suspend fun saveTagConfigurations(deviceId: String, tags: List<TagConfiguration>) = withContext(Dispatchers.IO) {
        tags.forEach { tag ->
            database.tagConfigurationDao().insert(tag.toEntity())
        }
    }

    /**
     * Each list the DAO flow emits is mapped again in the collector's context, so subscribers see
     * every change as it arrives.
     */
    override fun observeActiveTagConfigurations(): Flow<List<TagConfiguration>> {
        return database.tagConfigurationDao().getAllActiveOrdered()
            .map { entityList -> entityList.map { it.toDomain() } }
    }

    override suspend fun getActiveTagConfigurations(): List<TagConfiguration> = withContext(Dispatchers.IO) {
        database.tagConfigurationDao().getAllActiveOrdered().first().map { it.toDomain() }
    }

    override suspend fun insertMeasurementRecord(record: MeasurementRecord): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A row counts as a duplicate only when device id, raw hex and fat all match; the
            // other fields are not compared.
            val count = database.measurementDao().countMatching(record.deviceId, record.rawHex, record.fat)
            if (count == 0) {
                // The record mapper sets id to 0 and stamps timestamp with the current time, so
                // the stored time is when this insert ran.
                database.measurementDao().insertMeasurement(record.toEntity())
            }
            // Success is returned whether or not a row was written. If the same record is sent
            // twice, the first call inserts it, and the second sees a count of 1, skips the
            // insert, and still reports Success.
            Result.Success(Unit)
        } catch (e: Exception) {
            // Any exception from the count or the insert comes back as Result.Error rather than
            // being thrown to the caller.
            Result.Error(e)
        }
    }

    // Datenbank mapper
    private fun MeasurementRecord.toEntity() = MeasurementEntity(
        id = 0L, timestamp = System.currentTimeMillis(),
        deviceId = deviceId, calibration = calibration, rawData = rawData, rawHex = rawHex,
        fat = fat, protein = protein, somo = somo, density = density, water = water,
        lactose = lactose, salts = salts, freezingPoint = freezingPoint, temperature = temperature,
        gso = gso, smo = smo, homog = homog,
        farmName = farmName, farmInn = farmInn, farmLocation = farmLocation, herdSize = herdSize,
        sampleType = sampleType, sampleNumber = sampleNumber, cowId = cowId, milkingTime = milkingTime,
        lactationStage = lactationStage,
        sampleTemp = sampleTemp, acidity = acidity, preservative = preservative, samplePrep = samplePrep,
        feedType = feedType, feedChange = feedChange, healthNotes = healthNotes,
        milkYield = milkYield, comment = comment, customTags = customTags
    )
    
    private fun MeasurementEntity.toDomain() = Measurement(
        id = id, timestamp = timestamp, deviceId = deviceId, calibration = calibration, rawData = rawData, rawHex = rawHex,
        fat = fat, protein = protein, somo = somo, density = density, water = water,
        lactose = lactose, salts = salts, freezingPoint = freezingPoint, temperature = temperature,
        gso = gso, smo = smo, homog = homog,
        farmName = farmName, farmInn = farmInn, farmLocation = farmLocation, herdSize = herdSize,
        sampleType = sampleType, sampleNumber = sampleNumber, cowId = cowId, milkingTime = milkingTime,
        lactationStage = lactationStage,
        sampleTemp = sampleTemp, acidity = acidity, preservative = preservative, samplePrep = samplePrep,
        feedType = feedType, feedChange = feedChange, healthNotes = healthNotes,
        milkYield = milkYield, comment = comment, customTags = customTags
    )

    /**
     * Unlike the record mapper, this keeps the measurement's own id and timestamp. The deviceId
     * parameter shadows the receiver's property, so the argument is the value that gets stored.
     */
    private fun Measurement.toEntity(deviceId: String) = MeasurementEntity(
        id = id, timestamp = timestamp, deviceId = deviceId, calibration = calibration, rawData = rawData, rawHex = rawHex,
        fat = fat, protein = protein, somo = somo, density = density, water = water,
        lactose = lactose, salts = salts, freezingPoint = freezingPoint, temperature = temperature,
        gso = gso, smo = smo, homog = homog,
        farmName = farmName, farmInn = farmInn, farmLocation = farmLocation, herdSize = herdSize,
        sampleType = sampleType, sampleNumber = sampleNumber, cowId = cowId, milkingTime = milkingTime,
        lactationStage = lactationStage,
        sampleTemp = sampleTemp, acidity = acidity, preservative = preservative, samplePrep = samplePrep,
        feedType = feedType, feedChange = feedChange, healthNotes = healthNotes,
        milkYield = milkYield, comment = comment, customTags = customTags
    )
    
    /**
     * The domain deviceId is filled with a fixed value rather than read from the entity.
     */
    private fun TagConfigurationEntity.toDomain() = TagConfiguration(
        id = id, deviceId = "", name = name, key = key, type = type, options = options,
        isQuick = isQuick, isActive = isActive, sortOrder = sortOrder
    )

    /**
     * createdAt is set to the current time on every conversion, so saving an existing tag again
     * hands the DAO a new createdAt.
     */
    private fun TagConfiguration.toEntity() = TagConfigurationEntity(
        id = id, name = name, key = key, type = type, options = options,
        isQuick = isQuick, sortOrder = sortOrder, isActive = isActive, createdAt = System.currentTimeMillis()
    )
}
