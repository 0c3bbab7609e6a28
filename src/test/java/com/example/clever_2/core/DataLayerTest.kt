/*
 * Exercises the data layer under Robolectric with a plain Application, wiring repositories and use
 * cases by hand through the DI modules instead of through the app. The Room database and its DAO
 * are opened lazily through DatabaseModule on first use. After each test, resetAppDatabase closes
 * the instance and clears the singleton, so no state carries over between tests. The tests cover
 * measurement deduplication, notebook JSON storage with legacy-text migration, known-device
 * storage, tag ordering, the 5-to-6 schema migration, analytics queries, CSV export and
 * notebook-to-database sync.
 */
package com.example.clever_2.core

import android.app.Application
import org.robolectric.RuntimeEnvironment
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.example.clever_2.core.data.repository.AnalyticsRepositoryImpl
import com.example.clever_2.core.database.AppDatabase
import com.example.clever_2.core.database.MeasurementEntity
import com.example.clever_2.core.database.TagConfigurationEntity
import com.example.clever_2.core.database.TagType
import com.example.clever_2.core.domain.usecase.ExportAnalyticsToCsvUseCase
import com.example.clever_2.core.domain.usecase.GetCustomScatterUseCase
import com.example.clever_2.core.domain.usecase.GetKnownDevicesUseCase
import com.example.clever_2.core.domain.usecase.LoadNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.MigrateOldNotebookTextUseCase
import com.example.clever_2.core.domain.usecase.ParseNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.SaveKnownDevicesUseCase
import com.example.clever_2.core.domain.usecase.SaveMeasurementUseCase
import com.example.clever_2.core.domain.usecase.SaveNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.SerializeNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.SyncNotebookToDatabaseUseCase
import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.model.MeasurementRecord
import com.example.clever_2.core.model.NotebookEntry
import com.example.clever_2.core.model.Result as CoreResult
import com.example.clever_2.core.model.analytics.AnalyticsAxis
import com.example.clever_2.core.model.analytics.AnalyticsFilter
import com.example.clever_2.core.model.analytics.CustomScatterData
import com.example.clever_2.core.model.analytics.Metric
import com.example.clever_2.di.DatabaseModule
import com.example.clever_2.di.RepositoryModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Closes the app's database singleton so that each test opens a fresh file. */
fun resetAppDatabase() {
    // Reads the private static INSTANCE field by reflection; because it is static, get and set
    // take a null receiver.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    // Clearing the field keeps the closed instance from being handed out again.
    field.set(null, null)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Created lazily, so tests that never touch the database do not open it.
     */
    private val db by lazy { DatabaseModule.provideAppDatabase(context) }
    private val dao by lazy { DatabaseModule.provideMeasurementDao(db) }

    @After
    fun tearDown() = resetAppDatabase()

    /**
     * Both use cases share one repository. Load is given the save use case, and after a load the
     * legacy key is gone, so migrated entries are written back through it.
     */
    private fun notebookUseCases(): Pair<SaveNotebookEntriesUseCase, LoadNotebookEntriesUseCase> {
        val repo = RepositoryModule.provideNotebookEntriesRepository(context)
        val save = SaveNotebookEntriesUseCase(repo, SerializeNotebookEntriesUseCase())
        return save to LoadNotebookEntriesUseCase(repo, ParseNotebookEntriesUseCase(), MigrateOldNotebookTextUseCase(), save)
    }

    /**
     * Builds a measurement row with a fixed device 4660, calibration 1 and density 1029, varying
     * only the time, fat and tags.
     */
    private fun row(ts: Long, fat: Double, farm: String?, sampleType: String?) = MeasurementEntity(
        timestamp = ts, deviceId = "4660", calibration = 1, rawData = "", rawHex = "",
        fat = fat, density = 1029.0, farmName = farm, sampleType = sampleType
    )

    @Test
    fun savingAMeasurementTwiceStoresOneRow() = runBlocking {
        val save = SaveMeasurementUseCase(RepositoryModule.provideNotebookRepository(db))
        val record = MeasurementRecord("4660", 5, "Жир: 3.50", "85 80 80", fat = 3.5, farmName = "Рассвет")
        assertTrue(save(record) is CoreResult.Success)
        assertTrue(save(record) is CoreResult.Success)
        save(record.copy(fat = 3.6))
        val rows = dao.getAllMeasurements().first()
        assertEquals(2, rows.size)
        assertEquals("Рассвет", rows.first { it.fat == 3.5 }.farmName)
    }

    @Test
    fun notebookEntriesRoundTripAndLegacyTextMigratesOnce() {
        val (save, load) = notebookUseCases()
        val prefs = context.getSharedPreferences("KleverSmartPro", 0)
        // The legacy format has a header of the form "time | ГРАД№cal | №id", a body, and a line
        // of 30 dashes between entries; the second entry's cal of 4 comes from "ГРАД№4".
        prefs.edit().putString("saved_notebook_text",
            "10:15:00 | ГРАД№3 | №4660\nЖир: 3.50\n" + "-".repeat(30) + "\n\n" + "10:20:00 | ГРАД№4 | №4660\nЖир: 3.60").commit()
        val migrated = load()
        assertEquals(listOf("10:15:00", "10:20:00"), migrated.map { it.time })
        assertEquals(4, migrated[1].cal)
        // The legacy key is removed, so a later load does not migrate again.
        assertEquals(null, prefs.getString("saved_notebook_text", null))

        val entry = NotebookEntry(time = "12:00", cal = 2, deviceId = "4660", rawData = "Жир: 3.1", comment = "проба",
            farmName = "Рассвет", milkYield = 21.5, tagsJson = """{"farmName":"Рассвет"}""")
        save(migrated + entry)
        assertEquals(migrated + entry, load())

        // an element that is not a whole entry is skipped, the ones after it stay
        val stored = org.json.JSONArray(prefs.getString("notebook_entries_json", null)!!)
        // Prepends an object holding only a time and a bare number; both are skipped, and the
        // stored entries after them still load unchanged.
        val kept = org.json.JSONArray().put(org.json.JSONObject().put("time", "11:00")).put(5).apply { for (i in 0 until stored.length()) put(stored.get(i)) }
        prefs.edit().putString("notebook_entries_json", kept.toString()).commit()
        assertEquals(migrated + entry, load())
    }

    @Test
    fun knownDevicesRoundTripKeepsVirtualFlag() = runBlocking {
        val repo = RepositoryModule.provideKnownDeviceRepository(context)
        val devices = listOf(
            KnownDevice("00:11:22:33:44:55", "Клевер-2 4660", "4660", "2", isAdvanced = true),
            KnownDevice("VIRTUAL-5591", "Клевер-2М #5591", "5591", "2М", isVirtual = true),
        )
        SaveKnownDevicesUseCase(repo)(devices)
        // The virtual and advanced flags and the Cyrillic type "2М" come back exactly as saved.
        val loaded = (GetKnownDevicesUseCase(repo)() as CoreResult.Success).data
        assertEquals(devices, loaded)
    }

    @Test
    fun tagDefaultsSwapAndReset() = runBlocking {
        val tags = db.tagConfigurationDao()
        // Default tags appear asynchronously, so this waits up to 10 s for all 17 rows.
        val defaults = withTimeout(10_000) { tags.getAllOrdered().first { it.size == 17 } }
        assertEquals("farmName", defaults.first().key)
        // neighbours in the active set swap places despite the unique (sortOrder, isActive) index
        val (a, b) = defaults[0] to defaults[1]
        // Passes both ids and both current sort orders, so the DAO can exchange them.
        tags.swapSortOrders(a.id, a.sortOrder, b.id, b.sortOrder)
        val swapped = tags.getAllOrdered().first()
        assertEquals(listOf(b.key, a.key), swapped.take(2).map { it.key })

        // Deactivating one tag and adding an active one at 18 leaves 17 active tags.
        tags.update(swapped[0].copy(isActive = false))
        tags.insert(TagConfigurationEntity(name = "Партия", key = "batch", type = TagType.TEXT, sortOrder = 18))
        assertEquals(17, tags.getAllActiveOrdered().first().size)
        // Ids are zeroed, so the defaults go back in as new rows with fresh generated ids.
        tags.resetToDefaults(defaults.map { it.copy(id = 0) })
        assertEquals(defaults.map { it.key to it.sortOrder }, tags.getAllOrdered().first().map { it.key to it.sortOrder })
    }

    @Test
    fun upgradeTo6PutsMilkYieldOnPlace7AndMovesTheRestDown() {
        // Builds a version-5 database with the bare SQLite helper; its callbacks are empty, so
        // only the statements below define the schema.
        val old = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context)
            .callback(object : SupportSQLiteOpenHelper.Callback(5) {
                override fun onCreate(db: SupportSQLiteDatabase) {}
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()).writableDatabase
        old.execSQL("CREATE TABLE measurements (id INTEGER PRIMARY KEY)")
        old.execSQL("CREATE TABLE tag_configurations (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, `key` TEXT NOT NULL, " +
            "type TEXT NOT NULL, options TEXT, isQuick INTEGER NOT NULL, sortOrder INTEGER NOT NULL, isActive INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
        old.execSQL("CREATE UNIQUE INDEX index_tag_configurations_key ON tag_configurations (`key`)")
        // Same unique indexes as version 5, so the migration has to move sort orders without
        // breaking (sortOrder, isActive).
        old.execSQL("CREATE UNIQUE INDEX index_tag_configurations_sortOrder_isActive ON tag_configurations (sortOrder, isActive)")
        // Inserts three active tags at sort orders 6, 7 and 8.
        listOf("cowId", "milkingTime", "lactationStage").forEachIndexed { i, key ->
            old.execSQL("INSERT INTO tag_configurations (name, `key`, type, isQuick, sortOrder, isActive, createdAt) VALUES (?, ?, 'TEXT', 0, ?, 1, 0)",
                arrayOf(key, key, 6 + i))
        }
        // The migration runs straight on the raw database, with no Room involved.
        AppDatabase.MIGRATION_5_6.migrate(old)
        val placed = old.query("SELECT `key`, sortOrder FROM tag_configurations ORDER BY sortOrder").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toList()
        }
        // cowId stays at 6, milkYield takes 7, and the two following tags shift from 7→8 and 8→9.
        assertEquals(listOf("cowId" to 6, "milkYield" to 7, "milkingTime" to 8, "lactationStage" to 9), placed)
    }

    @Test
    fun analyticsQueryWithAndWithoutFilters() = runBlocking {
        val now = System.currentTimeMillis()
        // The fourth row is 40 days old, outside the 30-day window used below.
        listOf(row(now - 3000, 3.0, "Рассвет", "Сборное"), row(now - 2000, 3.5, "Заря", "Сборное"),
            row(now - 1000, 4.5, "Рассвет", "Индивидуальное"), row(now - 40L * 86_400_000, 4.0, "Рассвет", "Сборное"))
            .forEach { dao.insertMeasurement(it) }
        assertEquals(4.5, dao.getLastMeasurement()!!.fat!!, 1e-9)
        val useCase = GetCustomScatterUseCase(AnalyticsRepositoryImpl(dao))
        fun params(filters: List<AnalyticsFilter>, axis: AnalyticsAxis) =
            GetCustomScatterUseCase.Params(now - 30L * 86_400_000, now, filters, axis, setOf(Metric.FAT))

        // With no filters and a timestamp axis, there is one series of fats in time order.
        val all = useCase(params(emptyList(), AnalyticsAxis.TimestampAxis)).getOrThrow() as CustomScatterData.MultiSeriesScatter
        assertEquals(listOf(3.0, 3.5, 4.5), all.series.single().points.map { it.y })

        val farm = AnalyticsFilter("farmName", "Хозяйство", setOf("Рассвет"))
        val one = useCase(params(listOf(farm), AnalyticsAxis.TimestampAxis)).getOrThrow() as CustomScatterData.MultiSeriesScatter
        assertEquals(listOf(3.0, 4.5), one.series.single().points.map { it.y })

        val types = AnalyticsFilter("sampleType", "Тип пробы", setOf("Сборное", "Индивидуальное"))
        val bars = useCase(params(listOf(types), AnalyticsAxis.TagAxis("farmName", "Ферма"))).getOrThrow() as CustomScatterData.CategoricalBar
        // Рассвет averages (3.0 + 4.5) / 2 = 3.75 and Заря gives 3.5; if the 40-day row were
        // counted, Рассвет would read 3.83.
        assertEquals(listOf("Рассвет" to 3.75, "Заря" to 3.5), bars.bars.map { it.category to it.value })
    }

    @Test
    fun csvExportWritesHeaderAndOneRowPerMeasurement() = runBlocking {
        val now = System.currentTimeMillis()
        // A farm name with quotes and a semicolon exercises CSV quoting.
        dao.insertMeasurement(row(now - 1000, 3.456, "ООО \"Луч\"; цех 2", "Сборное"))
        dao.insertMeasurement(row(now - 2000, 4.0, "Заря", null))
        val export = ExportAnalyticsToCsvUseCase(AnalyticsRepositoryImpl(dao))
        val file = export(ExportAnalyticsToCsvUseCase.Params(now - 86_400_000, now, emptyList(), context.cacheDir)).getOrThrow()
        // The file starts with a UTF-8 byte order mark, which is stripped before the lines are
        // split.
        val lines = file.readText().removePrefix("\uFEFF").trimEnd('\n').split("\n")
        assertEquals(3, lines.size)
        assertEquals(30, lines[0].split(";").size)
        // The newer 3.456 row is last, so rows come out oldest first. Fat is rounded to 3,46 with
        // a decimal comma, and the name is wrapped in quotes with its inner quotes doubled.
        assertTrue(lines[2], lines[2].contains(";3,46;") && lines[2].contains("\"ООО \"\"Луч\"\"; цех 2\""))
        // A window of 0 to 1 ms holds no rows, so the export fails.
        assertTrue(export(ExportAnalyticsToCsvUseCase.Params(0, 1, emptyList(), context.cacheDir)).isFailure)
    }

    @Test
    fun syncMirrorsNotebookWithUnitsAndDensity() = runBlocking {
        // This old row is gone after the sync, since single() below finds only the synced entry.
        dao.insertMeasurement(row(1, 9.9, "Старое", null))
        // Shows comma decimals and a short density reading: "28,50" is stored as 1028.5, and
        // "-0,5200" as -0.52.
        val body = "Темп.  : 21.5°C       Жир    :   3,50\nПлотн. :  28,50       Т. Замерз.:-0,5200°C\n"
        SyncNotebookToDatabaseUseCase(dao)(listOf(
            NotebookEntry(time = "12:00", cal = 5, deviceId = "4660", rawData = body, tagsJson = """{"farmName":"Рассвет","herdSize":"120"}""")))
        val stored = dao.getAllMeasurements().first().single()
        assertEquals(21.5, stored.temperature!!, 1e-9)
        assertEquals(3.5, stored.fat!!, 1e-9)
        assertEquals(1028.5, stored.density!!, 1e-9)
        assertEquals(-0.52, stored.freezingPoint!!, 1e-9)
        assertEquals("Рассвет", stored.farmName)
        // The tag value "120", held as text in tagsJson, is stored as the integer 120.
        assertEquals(120, stored.herdSize)
    }
}
