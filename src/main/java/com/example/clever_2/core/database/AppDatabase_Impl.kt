package com.example.clever_2.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class AppDatabase_Impl : AppDatabase() {
  private val _measurementDao: Lazy<MeasurementDao> = lazy {
    MeasurementDao_Impl(this)
  }

  private val _tagConfigurationDao: Lazy<TagConfigurationDao> = lazy {
    TagConfigurationDao_Impl(this)
  }

  private val _historyRecordDao: Lazy<HistoryRecordDao> = lazy {
    HistoryRecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "0b2222751ab1179cf9d789e9f2cdf6c9", "dd367336da903179ece75cf21f97ad73") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `measurements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `calibration` INTEGER NOT NULL, `rawData` TEXT NOT NULL, `rawHex` TEXT NOT NULL, `fat` REAL, `protein` REAL, `somo` REAL, `density` REAL, `water` REAL, `lactose` REAL, `salts` REAL, `freezingPoint` REAL, `temperature` REAL, `gso` REAL, `smo` REAL, `homog` REAL, `farmName` TEXT, `farmInn` TEXT, `farmLocation` TEXT, `herdSize` INTEGER, `sampleType` TEXT, `sampleNumber` TEXT, `cowId` TEXT, `milkingTime` TEXT, `lactationStage` TEXT, `sampleTemp` REAL, `acidity` REAL, `preservative` TEXT, `samplePrep` TEXT, `feedType` TEXT, `feedChange` TEXT, `healthNotes` TEXT, `milkYield` REAL, `comment` TEXT, `customTags` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_deviceId` ON `measurements` (`deviceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_farmName` ON `measurements` (`farmName`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_timestamp` ON `measurements` (`timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_sampleType` ON `measurements` (`sampleType`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tag_configurations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `key` TEXT NOT NULL, `type` TEXT NOT NULL, `options` TEXT, `isQuick` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tag_configurations_sortOrder` ON `tag_configurations` (`sortOrder`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tag_configurations_isQuick` ON `tag_configurations` (`isQuick`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tag_configurations_isActive` ON `tag_configurations` (`isActive`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tag_configurations_key` ON `tag_configurations` (`key`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tag_configurations_sortOrder_isActive` ON `tag_configurations` (`sortOrder`, `isActive`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `calibration` INTEGER NOT NULL, `rawData` TEXT NOT NULL, `rawHex` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b2222751ab1179cf9d789e9f2cdf6c9')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `measurements`")
        connection.execSQL("DROP TABLE IF EXISTS `tag_configurations`")
        connection.execSQL("DROP TABLE IF EXISTS `history_records`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMeasurements: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMeasurements.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("calibration", TableInfo.Column("calibration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("rawData", TableInfo.Column("rawData", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("rawHex", TableInfo.Column("rawHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("fat", TableInfo.Column("fat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("protein", TableInfo.Column("protein", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("somo", TableInfo.Column("somo", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("density", TableInfo.Column("density", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("water", TableInfo.Column("water", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("lactose", TableInfo.Column("lactose", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("salts", TableInfo.Column("salts", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("freezingPoint", TableInfo.Column("freezingPoint", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("temperature", TableInfo.Column("temperature", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("gso", TableInfo.Column("gso", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("smo", TableInfo.Column("smo", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("homog", TableInfo.Column("homog", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("farmName", TableInfo.Column("farmName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("farmInn", TableInfo.Column("farmInn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("farmLocation", TableInfo.Column("farmLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("herdSize", TableInfo.Column("herdSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("sampleType", TableInfo.Column("sampleType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("sampleNumber", TableInfo.Column("sampleNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("cowId", TableInfo.Column("cowId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("milkingTime", TableInfo.Column("milkingTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("lactationStage", TableInfo.Column("lactationStage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("sampleTemp", TableInfo.Column("sampleTemp", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("acidity", TableInfo.Column("acidity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("preservative", TableInfo.Column("preservative", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("samplePrep", TableInfo.Column("samplePrep", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("feedType", TableInfo.Column("feedType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("feedChange", TableInfo.Column("feedChange", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("healthNotes", TableInfo.Column("healthNotes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("milkYield", TableInfo.Column("milkYield", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("comment", TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("customTags", TableInfo.Column("customTags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeasurements: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesMeasurements: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesMeasurements.add(TableInfo.Index("index_measurements_deviceId", false, listOf("deviceId"), listOf("ASC")))
        _indicesMeasurements.add(TableInfo.Index("index_measurements_farmName", false, listOf("farmName"), listOf("ASC")))
        _indicesMeasurements.add(TableInfo.Index("index_measurements_timestamp", false, listOf("timestamp"), listOf("ASC")))
        _indicesMeasurements.add(TableInfo.Index("index_measurements_sampleType", false, listOf("sampleType"), listOf("ASC")))
        val _infoMeasurements: TableInfo = TableInfo("measurements", _columnsMeasurements, _foreignKeysMeasurements, _indicesMeasurements)
        val _existingMeasurements: TableInfo = read(connection, "measurements")
        if (!_infoMeasurements.equals(_existingMeasurements)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |measurements(com.example.clever_2.core.database.MeasurementEntity).
              | Expected:
              |""".trimMargin() + _infoMeasurements + """
              |
              | Found:
              |""".trimMargin() + _existingMeasurements)
        }
        val _columnsTagConfigurations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTagConfigurations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagConfigurations.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagConfigurations.put("key", TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagConfigurations.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagConfigurations.put("options", TableInfo.Column("options", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagConfigurations.put("isQuick", TableInfo.Column("isQuick", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagConfigurations.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagConfigurations.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagConfigurations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTagConfigurations: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesTagConfigurations: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesTagConfigurations.add(TableInfo.Index("index_tag_configurations_sortOrder", false, listOf("sortOrder"), listOf("ASC")))
        _indicesTagConfigurations.add(TableInfo.Index("index_tag_configurations_isQuick", false, listOf("isQuick"), listOf("ASC")))
        _indicesTagConfigurations.add(TableInfo.Index("index_tag_configurations_isActive", false, listOf("isActive"), listOf("ASC")))
        _indicesTagConfigurations.add(TableInfo.Index("index_tag_configurations_key", true, listOf("key"), listOf("ASC")))
        _indicesTagConfigurations.add(TableInfo.Index("index_tag_configurations_sortOrder_isActive", true, listOf("sortOrder", "isActive"), listOf("ASC", "ASC")))
        val _infoTagConfigurations: TableInfo = TableInfo("tag_configurations", _columnsTagConfigurations, _foreignKeysTagConfigurations, _indicesTagConfigurations)
        val _existingTagConfigurations: TableInfo = read(connection, "tag_configurations")
        if (!_infoTagConfigurations.equals(_existingTagConfigurations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tag_configurations(com.example.clever_2.core.database.TagConfigurationEntity).
              | Expected:
              |""".trimMargin() + _infoTagConfigurations + """
              |
              | Found:
              |""".trimMargin() + _existingTagConfigurations)
        }
        val _columnsHistoryRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHistoryRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryRecords.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryRecords.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryRecords.put("calibration", TableInfo.Column("calibration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryRecords.put("rawData", TableInfo.Column("rawData", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryRecords.put("rawHex", TableInfo.Column("rawHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHistoryRecords: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesHistoryRecords: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoHistoryRecords: TableInfo = TableInfo("history_records", _columnsHistoryRecords, _foreignKeysHistoryRecords, _indicesHistoryRecords)
        val _existingHistoryRecords: TableInfo = read(connection, "history_records")
        if (!_infoHistoryRecords.equals(_existingHistoryRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |history_records(com.example.clever_2.core.database.HistoryRecordEntity).
              | Expected:
              |""".trimMargin() + _infoHistoryRecords + """
              |
              | Found:
              |""".trimMargin() + _existingHistoryRecords)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "measurements", "tag_configurations", "history_records")
  }

  public override fun clearAllTables() {
    super.performClear(false, "measurements", "tag_configurations", "history_records")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MeasurementDao::class, MeasurementDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TagConfigurationDao::class, TagConfigurationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HistoryRecordDao::class, HistoryRecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun measurementDao(): MeasurementDao = _measurementDao.value

  public override fun tagConfigurationDao(): TagConfigurationDao = _tagConfigurationDao.value

  public override fun historyRecordDao(): HistoryRecordDao = _historyRecordDao.value
}
