package com.example.clever_2.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * DAO для настроек тегов.
 */
@Dao
interface TagConfigurationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(config: TagConfigurationEntity)

    @Update
    suspend fun update(config: TagConfigurationEntity)

    @Query("SELECT * FROM tag_configurations WHERE isActive = 1 ORDER BY sortOrder ASC")
    fun getAllActiveOrdered(): Flow<List<TagConfigurationEntity>>

    @Query("SELECT * FROM tag_configurations ORDER BY sortOrder ASC")
    fun getAllOrdered(): Flow<List<TagConfigurationEntity>>

    @Query("SELECT * FROM tag_configurations WHERE isQuick = 1 AND isActive = 1 ORDER BY sortOrder ASC")
    fun getQuickTags(): Flow<List<TagConfigurationEntity>>

    @Query("SELECT MAX(sortOrder) FROM tag_configurations")
    suspend fun getMaxSortOrder(): Int?

    @Query("SELECT * FROM tag_configurations WHERE `key` = :key LIMIT 1")
    suspend fun getByKey(key: String): TagConfigurationEntity?

    @Query("DELETE FROM tag_configurations")
    suspend fun clearAll()

    @Query("UPDATE tag_configurations SET sortOrder = :order WHERE id = :id")
    suspend fun updateSortOrder(id: Long, order: Int)

    /** Заменяет все теги набором по умолчанию. */
    @Transaction
    suspend fun resetToDefaults(defaults: List<TagConfigurationEntity>) {
        clearAll()
        defaults.forEach { insert(it) }
    }

    /**
     * id1 (now at order1) takes order2 and id2 takes order1. The unique (sortOrder, isActive)
     * index forbids two rows on one place even for a moment, so id1 is parked on -1 first.
     */
    @Transaction
    suspend fun swapSortOrders(id1: Long, order1: Int, id2: Long, order2: Int) {
        updateSortOrder(id1, -1)
        updateSortOrder(id2, order1)
        updateSortOrder(id1, order2)
    }
}
