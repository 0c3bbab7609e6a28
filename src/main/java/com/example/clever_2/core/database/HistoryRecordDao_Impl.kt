/*
 * Reads and writes rows of the history_records table. insert, trimToLast500 and clearAll each run
 * through performSuspending in a write transaction, while getAll returns a Flow from createFlow
 * that runs its query again whenever history_records is written. Inserts reuse one adapter built
 * in init, and the other calls prepare their own statement and close it in a finally block.
 */
package com.example.clever_2.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HistoryRecordDao_Impl(
    __db: RoomDatabase,
) : HistoryRecordDao {
    private val __db: RoomDatabase

    /**
     * The nullif(?, 0) in its SQL turns an id of 0 into NULL, so a new entity with id 0 is never
     * written with the key 0.
     */
    private val __insertAdapterOfHistoryRecordEntity: EntityInsertAdapter<HistoryRecordEntity>

    init {
        this.__db = __db
        this.__insertAdapterOfHistoryRecordEntity = object : EntityInsertAdapter<HistoryRecordEntity>() {
            // OR ABORT: a nonzero id that already exists fails with a constraint error rather than
            // replacing the stored row.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `history_records` (`id`,`timestamp`,`deviceId`,`calibration`,`rawData`,`rawHex`) VALUES (nullif(?, 0),?,?,?,?,?)"

            // Indexes 1 to 6 follow the column list in createQuery, so a change to one needs the
            // same change to the other.
            protected override fun bind(statement: SQLiteStatement, entity: HistoryRecordEntity) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.timestamp)
                statement.bindText(3, entity.deviceId)
                statement.bindLong(4, entity.calibration.toLong())
                statement.bindText(5, entity.rawData)
                statement.bindText(6, entity.rawHex)
            }
        }
    }

    public override suspend fun insert(record: HistoryRecordEntity): Unit = performSuspending(
        db = __db,
        isReadOnly = false,
        inTransaction = true,
    ) { _connection ->
        __insertAdapterOfHistoryRecordEntity.insert(_connection, record)
    }

    public override fun getAll(): Flow<List<HistoryRecordEntity>> {
        val _sql: String = "SELECT * FROM history_records ORDER BY timestamp DESC"
        // history_records is the table whose writes trigger a new emission, so insert, trim and
        // clear all refresh collectors.
        return createFlow(__db, false, arrayOf("history_records")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Looked up by name, so the column order of SELECT * does not matter; a missing
                // column throws.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfCalibration: Int = getColumnIndexOrThrow(_stmt, "calibration")
                val _columnIndexOfRawData: Int = getColumnIndexOrThrow(_stmt, "rawData")
                val _columnIndexOfRawHex: Int = getColumnIndexOrThrow(_stmt, "rawHex")
                val _result: MutableList<HistoryRecordEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item = HistoryRecordEntity(
                        _stmt.getLong(_columnIndexOfId),
                        _stmt.getLong(_columnIndexOfTimestamp),
                        _stmt.getText(_columnIndexOfDeviceId),
                        _stmt.getLong(_columnIndexOfCalibration).toInt(),
                        _stmt.getText(_columnIndexOfRawData),
                        _stmt.getText(_columnIndexOfRawHex)
                    )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Keeps the 500 rows with the latest timestamps: with 503 rows the 3 oldest go, and with 500
     * or fewer none do.
     */
    public override suspend fun trimToLast500(): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM history_records WHERE id NOT IN (SELECT id FROM history_records ORDER BY timestamp DESC LIMIT 500)"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM history_records"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        /**
         * Empty because every column binds as a Long or as text, so no type converters are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
