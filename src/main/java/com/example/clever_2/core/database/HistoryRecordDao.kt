package com.example.clever_2.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * DAO для записей истории измерений.
 */
@Dao
interface HistoryRecordDao {
    /**
     * Получить все записи истории (новые первыми)
     */
    @Query("SELECT * FROM history_records ORDER BY timestamp DESC")
    fun getAll(): Flow<List<HistoryRecordEntity>>

    /**
     * Вставить запись истории
     */
    @Insert
    suspend fun insert(record: HistoryRecordEntity)

    /**
     * Удалить записи старше последних 500 по timestamp
     */
    @Query(
        """
        DELETE FROM history_records
        WHERE id NOT IN (
            SELECT id FROM history_records
            ORDER BY timestamp DESC
            LIMIT 500
        )
        """
    )
    /**
     * Keeps the 500 rows with the newest timestamp and deletes nothing when there are 500 or
     * fewer. Rows tied at the cutoff timestamp are kept or dropped in no fixed order.
     */
    suspend fun trimToLast500()

    /**
     * Очистить всю историю
     */
    @Query("DELETE FROM history_records")
    suspend fun clearAll()
}
