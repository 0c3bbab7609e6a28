/*
 * Implements TagConfigurationDao on a RoomDatabase for the tag_configurations table. Writes bind
 * each entity's fields to numbered parameters through an insert adapter and an update adapter;
 * reads prepare the SQL, look up column indexes by name, step through the rows and rebuild
 * TagConfigurationEntity objects. Booleans are stored as 0/1 and type as text through one shared
 * Converters instance. The three list queries are Flows that re-run whenever tag_configurations
 * changes, so every write here makes them emit again, while the other calls run once;
 * resetToDefaults and swapSortOrders run the interface's own bodies wrapped in one transaction.
 */
package com.example.clever_2.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TagConfigurationDao_Impl(
    __db: RoomDatabase,
) : TagConfigurationDao {
    /**
     * The database every call runs on; assigned once in init.
     */
    private val __db: RoomDatabase

    /**
     * One Converters instance shared by both write adapters and every reader, turning TagType into
     * text on write and back on read.
     */
    private val __converters: Converters = Converters()

    /**
     * Prepares and binds the INSERT OR REPLACE statement used by insert.
     */
    private val __insertAdapterOfTagConfigurationEntity: EntityInsertAdapter<TagConfigurationEntity>

    /**
     * Prepares and binds the UPDATE statement used by update.
     */
    private val __updateAdapterOfTagConfigurationEntity:
            EntityDeleteOrUpdateAdapter<TagConfigurationEntity>

    init {
        this.__db = __db
        this.__insertAdapterOfTagConfigurationEntity = object :
            EntityInsertAdapter<TagConfigurationEntity>() {
            // nullif(?, 0) turns an id of 0 into NULL before it reaches the id column, while any
            // other id is stored as given; OR REPLACE deletes a row that clashes on a key or
            // unique column before inserting, so inserting with an existing id overwrites that
            // row.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `tag_configurations` (`id`,`name`,`key`,`type`,`options`,`isQuick`,`sortOrder`,`isActive`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: TagConfigurationEntity) {
                // Parameter numbers follow the column order in the query, 1 for id up to 9 for
                // createdAt; reordering one side without the other puts values in the wrong
                // columns.
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.name)
                statement.bindText(3, entity.key)
                statement.bindText(4, __converters.fromTagType(entity.type))
                val _tmpOptions: String? = entity.options
                // options is nullable, so a null is bound as SQL NULL rather than as text.
                if (_tmpOptions == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpOptions)
                }
                // true binds 1 and false binds 0, which is what the isQuick = 1 and isActive = 1
                // filters in the reads expect.
                val _tmp: Int = if (entity.isQuick) 1 else 0
                statement.bindLong(6, _tmp.toLong())
                statement.bindLong(7, entity.sortOrder.toLong())
                val _tmp_1: Int = if (entity.isActive) 1 else 0
                statement.bindLong(8, _tmp_1.toLong())
                statement.bindLong(9, entity.createdAt)
            }
        }
        this.__updateAdapterOfTagConfigurationEntity = object :
            EntityDeleteOrUpdateAdapter<TagConfigurationEntity>() {
            // SET rewrites every column, id included, with the entity's values, and parameter 10
            // feeds the WHERE clause, so the row whose id equals entity.id is the one changed. OR
            // ABORT stops the statement and undoes its change if a constraint fails; an id with no
            // row changes nothing.
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `tag_configurations` SET `id` = ?,`name` = ?,`key` = ?,`type` = ?,`options` = ?,`isQuick` = ?,`sortOrder` = ?,`isActive` = ?,`createdAt` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: TagConfigurationEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.name)
                statement.bindText(3, entity.key)
                statement.bindText(4, __converters.fromTagType(entity.type))
                val _tmpOptions: String? = entity.options
                if (_tmpOptions == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpOptions)
                }
                val _tmp: Int = if (entity.isQuick) 1 else 0
                statement.bindLong(6, _tmp.toLong())
                statement.bindLong(7, entity.sortOrder.toLong())
                val _tmp_1: Int = if (entity.isActive) 1 else 0
                statement.bindLong(8, _tmp_1.toLong())
                statement.bindLong(9, entity.createdAt)
                // The same id as parameter 1, this time choosing which row to update.
                statement.bindLong(10, entity.id)
            }
        }
    }

    /**
     * Runs the insert inside a write transaction and returns Unit, so the caller gets no row id
     * back.
     */
    public override suspend fun insert(config: TagConfigurationEntity): Unit = performSuspending(
        db = __db,
        isReadOnly = false,
        inTransaction = true,
    ) { _connection ->
        __insertAdapterOfTagConfigurationEntity.insert(_connection, config)
    }

    /**
     * Runs the update inside a write transaction and returns Unit, so the caller cannot tell
     * whether any row matched config.id.
     */
    public override suspend fun update(config: TagConfigurationEntity): Unit = performSuspending(
        db = __db,
        isReadOnly = false,
        inTransaction = true,
    ) { _connection ->
        __updateAdapterOfTagConfigurationEntity.handle(_connection, config)
    }

    /**
     * Runs the interface's own resetToDefaults body inside one transaction, so everything it
     * writes commits together and an exception rolls all of it back.
     */
    public override suspend fun resetToDefaults(defaults: List<TagConfigurationEntity>): Unit =
        performInTransactionSuspending(__db) {
        super@TagConfigurationDao_Impl.resetToDefaults(defaults)
    }

    /**
     * Same pattern as resetToDefaults: whatever the interface body writes for id1 and id2 commits
     * together or is rolled back together if it throws partway.
     */
    public override suspend fun swapSortOrders(
        id1: Long,
        order1: Int,
        id2: Long,
        order2: Int,
    ): Unit = performInTransactionSuspending(__db) {
        super@TagConfigurationDao_Impl.swapSortOrders(id1, order1, id2, order2)
    }

    public override fun getAllActiveOrdered(): Flow<List<TagConfigurationEntity>> {
        // Only rows with isActive = 1, lowest sortOrder first; rows sharing a sortOrder come back
        // in no fixed order.
        val _sql: String = "SELECT * FROM tag_configurations WHERE isActive = 1 ORDER BY sortOrder ASC"
        // createFlow runs the block now and again after every write to tag_configurations, here
        // outside a transaction; each emission is a fresh list of all matching rows.
        return createFlow(__db, false, arrayOf("tag_configurations")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Indexes are looked up by name once, before the loop; a missing column throws,
                // and the Flow fails with that error.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
                val _columnIndexOfIsQuick: Int = getColumnIndexOrThrow(_stmt, "isQuick")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<TagConfigurationEntity> = mutableListOf()
                // step() moves to the next row and returns false after the last, so an empty table
                // yields an empty list.
                while (_stmt.step()) {
                    val _item: TagConfigurationEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(_columnIndexOfKey)
                    val _tmpType: TagType
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfType)
                    // The stored text goes back to TagType through the same converter that wrote
                    // it.
                    _tmpType = __converters.toTagType(_tmp)
                    val _tmpOptions: String?
                    if (_stmt.isNull(_columnIndexOfOptions)) {
                        _tmpOptions = null
                    } else {
                        _tmpOptions = _stmt.getText(_columnIndexOfOptions)
                    }
                    val _tmpIsQuick: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsQuick).toInt()
                    // Any nonzero integer reads as true: 1 gives true, 0 gives false.
                    _tmpIsQuick = _tmp_1 != 0
                    val _tmpSortOrder: Int
                    // sortOrder is read as a Long and narrowed to Int.
                    _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
                    val _tmpIsActive: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp_2 != 0
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item =
                        TagConfigurationEntity(_tmpId,_tmpName,_tmpKey,_tmpType,_tmpOptions,_tmpIsQuick,_tmpSortOrder,_tmpIsActive,_tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closed in finally, so the statement is released even when reading a row throws.
                _stmt.close()
            }
        }
    }

    public override fun getAllOrdered(): Flow<List<TagConfigurationEntity>> {
        // Same mapping as getAllActiveOrdered without the isActive filter, so inactive tags are
        // included.
        val _sql: String = "SELECT * FROM tag_configurations ORDER BY sortOrder ASC"
        return createFlow(__db, false, arrayOf("tag_configurations")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
                val _columnIndexOfIsQuick: Int = getColumnIndexOrThrow(_stmt, "isQuick")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<TagConfigurationEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: TagConfigurationEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(_columnIndexOfKey)
                    val _tmpType: TagType
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfType)
                    _tmpType = __converters.toTagType(_tmp)
                    val _tmpOptions: String?
                    if (_stmt.isNull(_columnIndexOfOptions)) {
                        _tmpOptions = null
                    } else {
                        _tmpOptions = _stmt.getText(_columnIndexOfOptions)
                    }
                    val _tmpIsQuick: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsQuick).toInt()
                    _tmpIsQuick = _tmp_1 != 0
                    val _tmpSortOrder: Int
                    _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
                    val _tmpIsActive: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp_2 != 0
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item =
                        TagConfigurationEntity(_tmpId,_tmpName,_tmpKey,_tmpType,_tmpOptions,_tmpIsQuick,_tmpSortOrder,_tmpIsActive,_tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun getQuickTags(): Flow<List<TagConfigurationEntity>> {
        // Both flags must be 1: a quick tag that is inactive is left out.
        val _sql: String =
            "SELECT * FROM tag_configurations WHERE isQuick = 1 AND isActive = 1 ORDER BY sortOrder ASC"
        return createFlow(__db, false, arrayOf("tag_configurations")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
                val _columnIndexOfIsQuick: Int = getColumnIndexOrThrow(_stmt, "isQuick")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<TagConfigurationEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: TagConfigurationEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(_columnIndexOfKey)
                    val _tmpType: TagType
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfType)
                    _tmpType = __converters.toTagType(_tmp)
                    val _tmpOptions: String?
                    if (_stmt.isNull(_columnIndexOfOptions)) {
                        _tmpOptions = null
                    } else {
                        _tmpOptions = _stmt.getText(_columnIndexOfOptions)
                    }
                    val _tmpIsQuick: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsQuick).toInt()
                    _tmpIsQuick = _tmp_1 != 0
                    val _tmpSortOrder: Int
                    _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
                    val _tmpIsActive: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp_2 != 0
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item =
                        TagConfigurationEntity(_tmpId,_tmpName,_tmpKey,_tmpType,_tmpOptions,_tmpIsQuick,_tmpSortOrder,_tmpIsActive,_tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun getMaxSortOrder(): Int? {
        // MAX over no rows still returns one row holding NULL, which becomes null here: an empty
        // table gives null, while sort orders 0, 3 and 1 give 3.
        val _sql: String = "SELECT MAX(sortOrder) FROM tag_configurations"
        // Read-only and outside a transaction, as the two boolean arguments say.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int?
                if (_stmt.step()) {
                    val _tmp: Int?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(0).toInt()
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun getByKey(key: String): TagConfigurationEntity? {
        // key is quoted with backticks so SQLite reads it as a column name, since KEY is also an
        // SQL keyword; LIMIT 1 keeps only the first row if several share a key.
        val _sql: String = "SELECT * FROM tag_configurations WHERE `key` = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The key binds to the single ? placeholder, numbered from 1.
                _stmt.bindText(_argIndex, key)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
                val _columnIndexOfIsQuick: Int = getColumnIndexOrThrow(_stmt, "isQuick")
                val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: TagConfigurationEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(_columnIndexOfKey)
                    val _tmpType: TagType
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfType)
                    _tmpType = __converters.toTagType(_tmp)
                    val _tmpOptions: String?
                    if (_stmt.isNull(_columnIndexOfOptions)) {
                        _tmpOptions = null
                    } else {
                        _tmpOptions = _stmt.getText(_columnIndexOfOptions)
                    }
                    val _tmpIsQuick: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsQuick).toInt()
                    _tmpIsQuick = _tmp_1 != 0
                    val _tmpSortOrder: Int
                    _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
                    val _tmpIsActive: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmpIsActive = _tmp_2 != 0
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _result =
                        TagConfigurationEntity(_tmpId,_tmpName,_tmpKey,_tmpType,_tmpOptions,_tmpIsQuick,_tmpSortOrder,_tmpIsActive,_tmpCreatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every row in a write transaction; the three Flows then emit empty lists, and
     * getMaxSortOrder returns null until something is inserted.
     */
    public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection
        ->
        val _sql: String = "DELETE FROM tag_configurations"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Changes only sortOrder of the row with the given id, in a write transaction; an unknown id
     * updates nothing and raises no error.
     */
    public override suspend fun updateSortOrder(id: Long, order: Int): Unit = performSuspending(__db,
        false, true) { _connection ->
        val _sql: String = "UPDATE tag_configurations SET sortOrder = ? WHERE id = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // order binds to the first ? in SET and id to the second in WHERE, matching their
            // order in the SQL.
            _stmt.bindLong(_argIndex, order.toLong())
            _argIndex = 2
            _stmt.bindLong(_argIndex, id)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Reports no converters to be supplied from outside, since this class builds its own
     * Converters instance in its field.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
