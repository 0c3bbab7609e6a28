/*
 * Defines the app's Room database with three tables, the schema migrations from version 1 up to 6,
 * and a single shared instance. getDatabase builds the instance once, registers the migrations,
 * and attaches open/create callbacks. Those callbacks start seedDefaultTags in the background,
 * which gets the same instance back through getDatabase. Seeding writes the default tag list on an
 * empty table, or only the milkYield tag into one that already holds tags, so the tag set matches
 * what the migrations produce.
 */
package com.example.clever_2.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Converters supplies the column conversions Room needs for entity field types it cannot store
 * directly. The version number must equal the last migration's end version (6), or Room finds no
 * upgrade path.
 */
@TypeConverters(Converters::class)
@Database(entities = [MeasurementEntity::class, TagConfigurationEntity::class, HistoryRecordEntity::class], version = 6, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    
    /**
     * Room generates the bodies of these DAO accessors.
     */
    abstract fun measurementDao(): MeasurementDao
    abstract fun tagConfigurationDao(): TagConfigurationDao
    abstract fun historyRecordDao(): HistoryRecordDao
    
    companion object {
        /**
         * Volatile makes the write to INSTANCE inside the lock visible to the first, unlocked read
         * in getDatabase on other threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null
        
        // Миграция с версии 1 на 2
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Runs once for databases still at version 1. Room then checks the resulting tables
            // against the entity definitions, so the column names, types and NOT NULL flags here
            // must match TagConfigurationEntity exactly.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Добавляем customTags в measurements
                db.execSQL("ALTER TABLE measurements ADD COLUMN customTags TEXT DEFAULT NULL")
                
                // Создаем tag_configurations (если отсутствует)
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `tag_configurations` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `name` TEXT NOT NULL, 
                        `key` TEXT NOT NULL, 
                        `type` TEXT NOT NULL, 
                        `options` TEXT, 
                        `isQuick` INTEGER NOT NULL, 
                        `sortOrder` INTEGER NOT NULL, 
                        `isActive` INTEGER NOT NULL, 
                        `createdAt` INTEGER NOT NULL
                    )
                """.trimIndent())
                
                // Index names follow Room's index_<table>_<columns> pattern, which is what the
                // post-migration schema check compares against.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tag_configurations_sortOrder` ON `tag_configurations` (`sortOrder`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tag_configurations_isQuick` ON `tag_configurations` (`isQuick`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tag_configurations_isActive` ON `tag_configurations` (`isActive`)")
                // The unique index on key makes a second row with the same key a constraint
                // conflict; the INSERT OR IGNORE in MIGRATION_5_6 depends on this.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tag_configurations_key` ON `tag_configurations` (`key`)")
            }
        }
        
        // Миграция с версии 2 на 3
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // Order matters here. Rows at place 13 and above move up first, freeing place 13 for
            // samplePrep, for example 13 becomes 14. The unique (sortOrder, isActive) index is
            // created only after the shift and the insert, so neither step runs against it.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Добавляем samplePrep в measurements
                db.execSQL("ALTER TABLE measurements ADD COLUMN samplePrep TEXT DEFAULT NULL")
                
                // Удаляем таблицу tags
                db.execSQL("DROP TABLE IF EXISTS tags")
                
                // Исправляем farmInn на TEXT
                db.execSQL("UPDATE tag_configurations SET type = 'TEXT' WHERE `key` = 'farmInn'")
                
                // Сдвигаем sortOrder для существующих записей
                db.execSQL("UPDATE tag_configurations SET sortOrder = sortOrder + 1 WHERE sortOrder >= 13")
                
                // Добавляем samplePrep тег
                db.execSQL("""
                    INSERT INTO tag_configurations (name, `key`, type, options, isQuick, sortOrder, isActive, createdAt)
                    VALUES ('Пробоподготовка', 'samplePrep', 'CHECKBOX', '["Перемешивание","Нагрев 40-45°C","Дегазация"]', 0, 13, 1, ${System.currentTimeMillis()})
                """.trimIndent())
                
                // Создаем уникальный индекс на sortOrder и isActive
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tag_configurations_sortOrder_isActive` ON `tag_configurations` (`sortOrder`, `isActive`)")
            }
        }
        
        // Миграция с версии 3 на 4 - добавление гомогенизации
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // Adds a nullable column only; existing measurement rows read NULL for homog.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE measurements ADD COLUMN homog REAL DEFAULT NULL")
            }
        }
        
        // Миграция с версии 4 на 5 - добавление таблицы истории измерений
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // The table is new, so its NOT NULL columns need no defaults; no indices are declared
            // for it.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `history_records` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `timestamp` INTEGER NOT NULL,
                        `deviceId` TEXT NOT NULL,
                        `calibration` INTEGER NOT NULL,
                        `rawData` TEXT NOT NULL,
                        `rawHex` TEXT NOT NULL
                    )
                """.trimIndent())
            }
        }
        
        // Миграция с версии 5 на 6 - добавление тега "Надой"
        val MIGRATION_5_6 = object : Migration(5, 6) {
            // Inserting milkYield at place 7 needs that place free first, hence the column, then
            // the shift, then the insert.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Добавляем колонку в measurements для хранения значения надоя
                db.execSQL("ALTER TABLE measurements ADD COLUMN milkYield REAL DEFAULT NULL")
                
                // Tags from place 7 on move down one, as in the seeded list. They pass through
                // negative places, so the unique (sortOrder, isActive) index never sees two rows
                // on one place.
                db.execSQL("UPDATE tag_configurations SET sortOrder = -(sortOrder + 1) WHERE sortOrder >= 7")
                // Example: a row at 7 becomes -8 and then 8, and a row at 16 becomes -17 and then
                // 17. Place 7 ends up empty and the relative order is kept.
                db.execSQL("UPDATE tag_configurations SET sortOrder = -sortOrder WHERE sortOrder < 0")

                // Добавляем тег "Надой" если его нет
                db.execSQL("""
                    INSERT OR IGNORE INTO tag_configurations (name, `key`, type, options, isQuick, sortOrder, isActive, createdAt)
                    VALUES ('Надой (л)', 'milkYield', 'NUMBER', NULL, 0, 7, 1, ${System.currentTimeMillis()})
                """.trimIndent())
            }
        }

        /**
         * Returns the one process-wide instance, built on the application context so that no
         * shorter-lived context is held. The added migrations chain any version from 1 to 5 up to
         * 6. If an upgrade path is missing, Room fails when it opens the database instead of
         * recreating it.
         */
        fun getDatabase(context: Context): AppDatabase {
            // The fast path reads without locking. The re-check inside the lock stops two threads
            // that both saw null from building two instances.
            return INSTANCE ?: synchronized(this) {
                // Because synchronized and let are inline, this return leaves getDatabase itself
                // with the instance another thread already stored.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "klever_database"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .addCallback(object : RoomDatabase.Callback() {
                        // Fires only when the database file is created fresh. In that case no
                        // migration runs, so seeding alone fills the tag table.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            // Инициализация при создании БД
                            seedDefaultTags(context)
                        }
                        
                        // Fires on every open, including right after a migration, so the seeding
                        // check runs on each app start.
                        override fun onOpen(db: SupportSQLiteDatabase) {
                            super.onOpen(db)
                            seedDefaultTags(context)
                        }
                    })
                    .build()
                
                INSTANCE = instance
                instance
            }
        }
        
        /**
         * Starts a background job and returns at once, without waiting for the inserts. It reaches
         * the DAO through getDatabase rather than the raw db handle, so the writes go through
         * Room's own connection.
         */
        private fun seedDefaultTags(context: Context) {
            CoroutineScope(Dispatchers.IO).launch {
                val db = getDatabase(context)
                val dao = db.tagConfigurationDao()
                
                // Проверяем, есть ли уже теги
                if (dao.getByKey("farmName") != null) {
                    // Добавляем тег "Надой" в уже заполненную базу, если его нет
                    if (dao.getByKey("milkYield") == null) {
                        // Only name, key, type and sortOrder are given; the other columns take
                        // TagConfigurationEntity's constructor defaults.
                        dao.insert(
                            TagConfigurationEntity(
                                name = "Надой (л)",
                                key = "milkYield",
                                type = TagType.NUMBER,
                                sortOrder = 7
                            )
                        )
                    }
                    // Ends only this coroutine. The full default list is never re-inserted into a
                    // table that already has tags.
                    return@launch
                }
                
                // Вставляем дефолтные теги
                val defaultTags = listOf(
                    TagConfigurationEntity(
                        name = "Хозяйство",
                        key = "farmName",
                        type = TagType.TEXT,
                        isQuick = true,
                        sortOrder = 1
                    ),
                    TagConfigurationEntity(
                        name = "ИНН хозяйства",
                        key = "farmInn",
                        type = TagType.TEXT,
                        sortOrder = 2
                    ),
                    TagConfigurationEntity(
                        name = "Местоположение",
                        key = "farmLocation",
                        type = TagType.TEXT,
                        sortOrder = 3
                    ),
                    TagConfigurationEntity(
                        name = "Размер стада",
                        key = "herdSize",
                        type = TagType.NUMBER,
                        sortOrder = 4
                    ),
                    TagConfigurationEntity(
                        name = "Тип пробы",
                        key = "sampleType",
                        type = TagType.DROPDOWN,
                        options = "[\"Сборное\", \"Индивидуальное\"]",
                        isQuick = true,
                        sortOrder = 5
                    ),
                    TagConfigurationEntity(
                        name = "ID коровы",
                        key = "cowId",
                        type = TagType.TEXT,
                        sortOrder = 6
                    ),
                    TagConfigurationEntity(
                        name = "Надой (л)",
                        key = "milkYield",
                        type = TagType.NUMBER,
                        sortOrder = 7
                    ),
                    TagConfigurationEntity(
                        name = "Время дойки",
                        key = "milkingTime",
                        type = TagType.TEXT,
                        sortOrder = 8
                    ),
                    TagConfigurationEntity(
                        name = "Стадия лактации",
                        key = "lactationStage",
                        type = TagType.DROPDOWN,
                        options = "[\"Ранняя\", \"Пик\", \"Поздняя\"]",
                        isQuick = true,
                        sortOrder = 9
                    ),
                    TagConfigurationEntity(
                        name = "Температура пробы",
                        key = "sampleTemp",
                        type = TagType.NUMBER,
                        sortOrder = 10
                    ),
                    TagConfigurationEntity(
                        name = "Кислотность",
                        key = "acidity",
                        type = TagType.NUMBER,
                        sortOrder = 11
                    ),
                    TagConfigurationEntity(
                        name = "Консервант",
                        key = "preservative",
                        type = TagType.TEXT,
                        sortOrder = 12
                    ),
                    TagConfigurationEntity(
                        name = "Пробоподготовка",
                        key = "samplePrep",
                        type = TagType.CHECKBOX,
                        options = "[\"Перемешивание\", \"Нагрев 40-45°C\", \"Дегазация\"]",
                        sortOrder = 13
                    ),
                    TagConfigurationEntity(
                        name = "Заметки о здоровье",
                        key = "healthNotes",
                        type = TagType.TEXT,
                        sortOrder = 14
                    ),
                    TagConfigurationEntity(
                        name = "Тип рациона",
                        key = "feedType",
                        type = TagType.DROPDOWN,
                        options = "[\"Зимний\", \"Летний\", \"Пастбищный\", \"Стойловый\"]",
                        isQuick = true,
                        sortOrder = 15
                    ),
                    TagConfigurationEntity(
                        name = "Смена корма",
                        key = "feedChange",
                        type = TagType.DROPDOWN,
                        options = "[\"Нет\", \"Да\"]",
                        sortOrder = 16
                    ),
                    TagConfigurationEntity(
                        name = "Комментарий",
                        key = "comment",
                        type = TagType.TEXT,
                        sortOrder = 17
                    )
                )
                
                // Places run 1 to 17 with no gaps, and milkYield sits at 7, matching the layout
                // that MIGRATION_2_3 and MIGRATION_5_6 build. The inserts run one at a time with
                // no surrounding transaction, so if one fails partway, the rows inserted before it
                // remain.
                defaultTags.forEach { dao.insert(it) }
            }
        }
    }
}
