/*
 * Declares the Room queries on the measurements table: saving rows, watching them per device or
 * all at once as Flows, checking whether a reading is already stored, and producing the filtered
 * averages, distinct filter values and point sets that analytics reads. Most reads take an
 * inclusive from/to range on timestamp, and several take farm and cow filters where an empty
 * string turns the filter off. The sample type label is built by the same three-way CASE in
 * fatBySampleType and getUniqueSampleTypes, so the two must change together.
 */
package com.example.clever_2.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.clever_2.core.database.analytics.DayStatsDto
import com.example.clever_2.core.database.analytics.GroupDto
import com.example.clever_2.core.database.analytics.MeasurementForAnalyticsDto
import com.example.clever_2.core.database.analytics.ScatterDto

import kotlinx.coroutines.flow.Flow

@Dao
interface MeasurementDao {

    /**
     * REPLACE deletes a row that clashes on the primary key or a unique column and inserts the new
     * one, so re-saving a measurement with an existing key overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMeasurement(measurement: MeasurementEntity)

    /**
     * The Flow re-runs each time the measurements table changes and emits the device's full list,
     * newest first; a device with no rows emits an empty list.
     */
    @Query("SELECT * FROM measurements WHERE deviceId = :deviceId ORDER BY timestamp DESC")
    fun getMeasurementsByDevice(deviceId: String): Flow<List<MeasurementEntity>>

    /**
     * The extra clause lets NULL match NULL, since plain = yields NULL there: a stored fat of NULL
     * with a null argument is counted, while a stored 3.5 with a null argument is not.
     */
    @Query("SELECT COUNT(*) FROM measurements WHERE deviceId = :deviceId AND rawHex = :rawHex AND (fat = :fat OR (fat IS NULL AND :fat IS NULL))")
    suspend fun countMatching(deviceId: String, rawHex: String, fat: Double?): Int

    // Custom query for calculating an arithmetic mean
    @Query("""
    SELECT date(timestamp/1000, 'unixepoch') AS date,
           AVG(fat)          AS fatAvg,
           AVG(density)      AS densityAvg,
           AVG(freezingPoint) AS fpAvg,
           COUNT(*) AS n
    FROM measurements
    WHERE timestamp BETWEEN :from AND :to
      AND (:farm = '' OR farmName = :farm)
      AND (:cow  = '' OR cowName  = :cow)
    GROUP BY date ORDER BY date
""")
    /**
     * The code reads timestamp as milliseconds and divides it by 1000 before date() turns it into
     * a UTC YYYY-MM-DD string, which also sorts in time order. AVG skips NULLs but COUNT(*) does
     * not, so two rows on one day with fat 3.0 and NULL give fatAvg 3.0 and n 2.
     */
    suspend fun statsByDay(from: Long, to: Long, farm: String?, cow: String?): List<DayStatsDto>

    // Get all unique farm names
    @Query("SELECT DISTINCT farmName FROM measurements WHERE farmName IS NOT NULL AND farmName != '' AND timestamp BETWEEN :from AND :to ORDER BY farmName")
    suspend fun getUniqueFarmNames(from: Long, to: Long): List<String>

    // Get all unique animal IDs
    @Query("""
    SELECT DISTINCT cowName FROM measurements 
    WHERE timestamp BETWEEN :from AND :to 
      AND (:farm = '' OR farmName = :farm)
      AND cowName IS NOT NULL AND cowName != '' 
      AND cowName NOT LIKE 'Пробирка%' 
      AND cowName NOT LIKE 'Info%'
    ORDER BY cowName
""")
    /**
     * Each name appears once, sorted; blank names and names starting with either listed prefix are
     * dropped, and a non-empty farm narrows the list to that farm.
     */
    suspend fun getUniqueCowIds(from: Long, to: Long, farm: String?): List<String>
    // Get average fat by farm for pie chart
    @Query("""
    SELECT farmName AS label, AVG(fat) AS avgFat 
    FROM measurements 
    WHERE timestamp BETWEEN :from AND :to 
      AND farmName IS NOT NULL AND farmName != '' 
      AND fat > 0
    GROUP BY farmName 
    ORDER BY avgFat DESC
""")
    /**
     * fat > 0 also drops NULL fat, so a farm with no usable fat values is absent; the highest
     * average comes first.
     */
    suspend fun fatByFarm(from: Long, to: Long): List<GroupDto>
    // Get fat by type of sample (colostrum, transition, main milk)
    @Query("""
        SELECT 
            CASE 
                WHEN colostrum IS NOT NULL AND colostrum != '' AND colostrum != '0' THEN 'Молозиво'
                WHEN transition IS NOT NULL AND transition != '' AND transition != '0' THEN 'Переходное'
                ELSE 'Основное'
            END AS label,
            AVG(fat) AS avgFat 
        FROM measurements 
        WHERE timestamp BETWEEN :from AND :to 
          AND (:farm = '' OR farmName = :farm)
          AND fat > 0 AND fat <= 6
        GROUP BY CASE 
            WHEN colostrum IS NOT NULL AND colostrum != '' AND colostrum != '0' THEN 'Молозиво'
            WHEN transition IS NOT NULL AND transition != '' AND transition != '0' THEN 'Переходное'
            ELSE 'Основное'
        END
        ORDER BY avgFat DESC
    """)
    /**
     * The CASE is repeated in GROUP BY so rows are grouped under the label they show; colostrum
     * wins when both tags are set. Only fat in (0, 6] counts, so at most three rows come back.
     */
    suspend fun fatBySampleType(from: Long, to: Long, farm: String?): List<GroupDto>
    // Scatter plot: density vs freezing point
    @Query("""
        SELECT 
            density AS x, 
            freezingPoint AS y, 
            fat AS fat 
        FROM measurements 
        WHERE timestamp BETWEEN :from AND :to 
            AND (:farm = '' OR farmName = :farm)
            AND (:cow = '' OR cowName = :cow)
            AND (density IS NOT NULL AND density != 0)
            AND (freezingPoint IS NOT NULL AND freezingPoint != 0)
            AND fat BETWEEN 1.7 AND 6
    """)
    /**
     * Has no ORDER BY, so point order is not fixed; rows with NULL or 0 density or freezing point,
     * or fat outside 1.7 to 6 inclusive, are left out.
     */
    suspend fun densityVsFreezing(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?
    ): List<ScatterDto>

    // Complex query for getting data with all filters
    @Query("""
        SELECT id, timestamp, fat, protein, somo, density, water, lactose, salts,
               freezingPoint, temperature, gso, smo, milkYield,
               farmName, cowId, sampleType, milkingTime, lactationStage, feedType
        FROM measurements
        WHERE timestamp BETWEEN :from AND :to
          AND (:farm IS NULL OR farmName = :farm)
          AND (:cow IS NULL OR cowId = :cow)
          AND (:sampleType IS NULL OR sampleType IN (:sampleType))
          AND (:milkingTime IS NULL OR milkingTime IN (:milkingTime))
          AND (:lactationStage IS NULL OR lactationStage IN (:lactationStage))
          AND (:feedType IS NULL OR feedType IN (:feedType))
        ORDER BY timestamp ASC
    """)
    /**
     * Rows come back oldest first. A null argument turns its filter off; a list keeps the rows
     * whose column equals one of its entries.
     */
    suspend fun getMeasurementsForAnalytics(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?,
        sampleType: List<String>?,     // ✅ ОБЯЗАТЕЛЬНОЕ
        milkingTime: List<String>?,    // ✅ ОБЯЗАТЕЛЬНОЕ
        lactationStage: List<String>?, // ✅ ОБЯЗАТЕЛЬНОЕ
        feedType: List<String>?        // ✅ ОБЯЗАТЕЛЬНОЕ
    ): List<MeasurementForAnalyticsDto>

    // Queries for getting unique values for filters based on tags
    @Query("""
        SELECT DISTINCT CASE 
            WHEN colostrum IS NOT NULL AND colostrum != '' AND colostrum != '0' THEN 'Молозиво'
            WHEN transition IS NOT NULL AND transition != '' AND transition != '0' THEN 'Переходное'
            ELSE 'Основное'
        END AS type
        FROM measurements 
        WHERE timestamp BETWEEN :from AND :to 
        ORDER BY type
    """)
    /**
     * Uses the same CASE as fatBySampleType, so it offers at most three labels; with no fat
     * filter, a label may be listed here yet have no row there.
     */
    suspend fun getUniqueSampleTypes(from: Long, to: Long): List<String>

    /**
     * Both spellings of a milking time map to one label before DISTINCT, so 'Morning' and
     * 'morning' give one entry; other values pass through unchanged.
     */
    @Query("""
        SELECT DISTINCT CASE 
            WHEN milkingTime = 'Morning' THEN 'Утренняя'
            WHEN milkingTime = 'Evening' THEN 'Вечерняя'
            WHEN LOWER(milkingTime) IN ('morning', 'утренняя') THEN 'Утренняя'
            WHEN LOWER(milkingTime) IN ('evening', 'вечерняя') THEN 'Вечерняя'
            ELSE milkingTime
        END AS time
        FROM measurements 
        WHERE timestamp BETWEEN :from AND :to 
            AND milkingTime IS NOT NULL 
            AND milkingTime != ''
        ORDER BY time
    """)
    suspend fun getUniqueMilkingTimes(from: Long, to: Long): List<String>

    /**
     * Reads the feedingPhase column, renamed stage, once per distinct value in the range, sorted.
     */
    @Query("""
        SELECT DISTINCT feedingPhase AS stage
        FROM measurements 
        WHERE timestamp BETWEEN :from AND :to 
        ORDER BY stage
    """)
    suspend fun getUniqueLactationStages(from: Long, to: Long): List<String>

    /**
     * Reads the feed column, renamed type, once per distinct value in the range, sorted.
     */
    @Query("""
        SELECT DISTINCT feed AS type
        FROM measurements 
        WHERE timestamp BETWEEN :from AND :to 
        ORDER BY type
    """)
    suspend fun getUniqueFeedTypes(from: Long, to: Long): List<String>

    // Get the last measurement
    @Query("SELECT * FROM measurements ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastMeasurement(): MeasurementEntity?

    // Get all measurements at once
    @Query("SELECT * FROM measurements ORDER BY timestamp DESC")
    fun getAllMeasurements(): Flow<List<MeasurementEntity>>

    /**
     * Deletes every row; the watching Flows then emit empty lists and getLastMeasurement returns
     * null.
     */
    @Query("DELETE FROM measurements")
    suspend fun deleteAllMeasurements()
}
