/*
 * Serves analytics reads over stored milk measurements by running each MeasurementDao query on the
 * IO dispatcher and returning it as a Result. Query methods either map DAO rows into model types
 * (DayStats, ScatterPoint, GroupStats) or pass them through, and any Exception raised inside
 * becomes Result.failure. getMeasurementsForAnalytics splits filtering between the DAO query and
 * an in-memory pass over its rows. generateTestData fills the same store with random sample rows
 * and, unlike the query methods, lets insert errors reach the caller. The injected dao is the only
 * state.
 */
package com.example.clever_2.core.data.repository

import com.example.clever_2.core.database.MeasurementDao
import com.example.clever_2.core.database.MeasurementEntity
import com.example.clever_2.core.database.analytics.MeasurementForAnalyticsDto
import com.example.clever_2.core.model.analytics.DayStats
import com.example.clever_2.core.model.analytics.GroupStats
import com.example.clever_2.core.model.analytics.Metric
import com.example.clever_2.core.model.analytics.ScatterPoint
import com.example.clever_2.core.model.repository.AnalyticsRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no cache, so every call queries the database again through dao.
 */
class AnalyticsRepositoryImpl @Inject constructor(
    internal val dao: MeasurementDao
) : AnalyticsRepository {
    /**
     * Copies each per-day DTO field by field into DayStats, keeping the DAO's row order and count.
     */
    override suspend fun statsByDay(
        from: Long, to: Long, farm: String?, cow: String?
    ): Result<List<DayStats>> = withContext(Dispatchers.IO) {
        try {
            val list = dao.statsByDay(from, to, farm, cow).map { dto ->
                DayStats(
                    dayStartMillis = dto.dayStartMillis,
                    avgFat = dto.avgFat,
                    avgProtein = dto.avgProtein,
                    avgSomo = dto.avgSomo,
                    avgDensity = dto.avgDensity,
                    avgWater = dto.avgWater,
                    avgLactose = dto.avgLactose,
                    avgSalts = dto.avgSalts,
                    avgFreezingPoint = dto.avgFreezingPoint,
                    avgTemperature = dto.avgTemperature,
                    avgGso = dto.avgGso,
                    avgSmo = dto.avgSmo,
                    avgMilkYield = dto.avgMilkYield,
                    count = dto.count
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Points always come from densityVsFreezing: dto.x and dto.y become the coordinates, and id
     * and timestamp travel with each point so it can be traced back to its measurement.
     */
    override suspend fun scatterForMetrics(
        from: Long, to: Long,
        farm: String?, cow: String?,
        xMetric: Metric, yMetric: Metric
    ): Result<List<ScatterPoint>> = withContext(Dispatchers.IO) {
        try {
            // Пока используем готовый метод для плотность->точка замерзания.
            val list = dao.densityVsFreezing(from, to, farm, cow)
                .map { dto -> ScatterPoint(dto.x, dto.y, dto.id, dto.timestamp) }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Each fatByFarm row becomes GroupStats(groupKey, avg, count); no farm or cow filter applies,
     * since the rows are grouped across farms.
     */
    override suspend fun groupByFarm(
        from: Long, to: Long, metric: Metric
    ): Result<List<GroupStats>> = withContext(Dispatchers.IO) {
        try {
            // Жирность
            val list = dao.fatByFarm(from, to)
                .map { dto -> GroupStats(dto.groupKey, dto.avg, dto.count) }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * farm is passed to the DAO as given; a blank string is not turned into null here, unlike in
     * getMeasurementsForAnalytics.
     */
    override suspend fun groupBySampleType(
        from: Long, to: Long, farm: String?, metric: Metric
    ): Result<List<GroupStats>> = withContext(Dispatchers.IO) {
        try {
            val list = dao.fatBySampleType(from, to, farm)
                .map { dto -> GroupStats(dto.groupKey, dto.avg, dto.count) }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Example: sampleType = ["Утро", "Вечер"] sends null to the DAO, which returns rows of every
     * sample type, and the filter then keeps rows whose sampleType is one of the two. With
     * ["Утро"] the DAO narrows the rows itself and the filter check passes for all of them. With
     * an empty list neither step narrows anything.
     */
    override suspend fun getMeasurementsForAnalytics(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?,
        sampleType: List<String>?,
        milkingTime: List<String>?,
        lactationStage: List<String>?,
        feedType: List<String>?
    ): Result<List<MeasurementForAnalyticsDto>> = withContext(Dispatchers.IO) {
        try {
            // Null, empty strings and empty lists are all sent as null, so an empty filter and an
            // absent filter reach the DAO as the same value. SQLite rejects the DAO's
            // "(?,? IS NULL OR … IN (?,?))" once a list holds two values ("row value misused"), so
            // lists of several values are applied to the rows here instead.
            val list = dao.getMeasurementsForAnalytics(
                from,
                to,
                farm.takeIf { !it.isNullOrEmpty() },
                cow.takeIf { !it.isNullOrEmpty() },
                sampleType.takeIf { it?.size == 1 },
                milkingTime.takeIf { it?.size == 1 },
                lactationStage.takeIf { it?.size == 1 },
                feedType.takeIf { it?.size == 1 }
            ).filter { m ->
                listOf(sampleType to m.sampleType, milkingTime to m.milkingTime,
                    lactationStage to m.lactationStage, feedType to m.feedType)
                    .all { (selected, value) -> selected.isNullOrEmpty() || value in selected }
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * tagKey picks which distinct-value query runs, and farm only narrows the cowId lookup. An
     * unknown key yields a successful empty list, not a failure.
     */
    override suspend fun getUniqueTagValues(
        tagKey: String,
        from: Long,
        to: Long,
        farm: String?
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        try {
            val values = when (tagKey) {
                "farmName" -> dao.getUniqueFarmNames(from, to)
                "cowId" -> dao.getUniqueCowIds(from, to, farm)
                "sampleType" -> dao.getUniqueSampleTypes(from, to)
                "milkingTime" -> dao.getUniqueMilkingTimes(from, to)
                "lactationStage" -> dao.getUniqueLactationStages(from, to)
                "feedType" -> dao.getUniqueFeedTypes(from, to)
                else -> emptyList()
            }
            Result.success(values)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Not wrapped in Result, so an insert error propagates to the caller. Rows inserted before
     * that error stay stored, because each row goes in through its own insertMeasurement call.
     */
    override suspend fun generateTestData() {
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // The repeated name makes random() choose it with probability 2/3 and the other farm
            // with probability 1/3.
            val testFarms = listOf("Ферма Зорька", "АгроПром", "Ферма Зорька")
            val testCows = listOf("Корова 123", "Корова 456", "Корова 789")
            // 24 × 60 × 60 × 1000 = 86,400,000 ms.
            val dayInMillis = 24 * 60 * 60 * 1000L
            
            // Generate 50 random test measurements over the last 30 days
            repeat(50) {
                // Math.random() is in [0, 1), so timestamps fall in (now − 30 days, now]; for
                // example, 0.5 gives now − 1,296,000,000 ms, which is 15 days back.
                val timestamp = now - (Math.random() * 30 * dayInMillis).toLong()
                
                // Each range comment has an exclusive upper end because Math.random() never
                // reaches 1, so fat lies in [3.5, 5.0) and freezingPoint lies in (−0.57, −0.52].
                val entity = MeasurementEntity(
                    id = 0,
                    timestamp = timestamp,
                    deviceId = "TEST_DEVICE",
                    calibration = 0,
                    rawData = "",
                    rawHex = "",
                    fat = 3.5 + Math.random() * 1.5, // 3.5-5.0
                    protein = 3.0 + Math.random() * 0.8, // 3.0-3.8
                    somo = 8.0 + Math.random() * 1.5, // 8.0-9.5
                    density = 1027.0 + Math.random() * 5.0, // 1027-1032
                    water = Math.random() * 5.0, // 0-5
                    lactose = 4.5 + Math.random() * 0.5, // 4.5-5.0
                    salts = 0.6 + Math.random() * 0.2, // 0.6-0.8
                    freezingPoint = -0.52 - Math.random() * 0.05, // -0.57..-0.52
                    temperature = 20.0 + Math.random() * 15.0, // 20-35
                    gso = Math.random() * 10.0, // 0-10
                    smo = Math.random() * 10.0, // 0-10
                    // Tags
                    farmName = testFarms.random(),
                    feedType = listOf("Сено", "Силос", "Трава").random(),
                    milkingTime = listOf("Утреннее", "Вечернее").random(),
                    lactationStage = listOf("Ранняя", "Средняя", "Поздняя").random(),
                    sampleType = listOf("Утро", "Вечер").random(),
                    cowId = testCows.random()
                )
                
                // Runs once per repeat iteration on the IO dispatcher, giving 50 separate inserts.
                dao.insertMeasurement(entity)
            }
        }
    }
}
