/*
 * Implements the MeasurementDao interface over a Room database: it stores, lists, counts,
 * aggregates and deletes rows of the measurements table. Every method follows the same path. It
 * builds or holds an SQL string, prepares a statement on a connection supplied by
 * performSuspending or createFlow, and binds arguments by 1-based position. It then steps through
 * the rows, reads columns by 0-based index into entities or analytics DTOs, and closes the
 * statement in a finally block. The only shared state is the database handle and one insert
 * adapter, both assigned once in init. Two list methods return Flows that rerun their query when
 * the measurements table changes; the rest are suspend calls that run once per invocation.
 */
package com.example.clever_2.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.example.clever_2.core.database.analytics.DayStatsDto
import com.example.clever_2.core.database.analytics.GroupDto
import com.example.clever_2.core.database.analytics.MeasurementForAnalyticsDto
import com.example.clever_2.core.database.analytics.ScatterDto

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * MeasurementDao_Impl receives the RoomDatabase from its caller and does every operation through
 * it; its init block only assigns the two fields. The suppressions cover the underscore-prefixed
 * locals and the constructor parameter that shares the property's name.
 */
@Suppress(
    "NAME_SHADOWING",
    "UNCHECKED_CAST",
    "LocalVariableName",
    "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName",
)
class MeasurementDao_Impl(
    __db: RoomDatabase,
) : MeasurementDao {
    /**
     * The database every query runs against. Each method passes it to performSuspending or
     * createFlow, which supply the connection and apply the read-only and transaction flags given
     * alongside it.
     */
    private val __db: RoomDatabase

    /**
     * The insert helper is built once and reused by insertMeasurement. It pairs the INSERT text
     * from createQuery with bind, which fills the 37 placeholders from one MeasurementEntity.
     */
    private val __insertAdapterOfMeasurementEntity: EntityInsertAdapter<MeasurementEntity>

    /**
     * The fields are assigned here rather than in their declarations because the constructor
     * parameter and the property share the name __db. Inside init, this.__db is the property and
     * the bare __db is the parameter.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfMeasurementEntity =
            object : EntityInsertAdapter<MeasurementEntity>() {
                // The column list and the VALUES placeholders are positional: the Nth column
                // receives the Nth bound value, so bind must use indices 1 to 37 in exactly this
                // column order. The first placeholder is wrapped in nullif(?, 0), so an id of 0 is
                // inserted as NULL. For an integer primary key, that lets SQLite pick the next
                // rowid; a nonzero id is inserted as given. OR ABORT makes a constraint conflict
                // fail the statement with an error instead of replacing the existing row.
                protected override fun createQuery(): String =
                    "INSERT OR ABORT INTO `measurements` (`id`,`timestamp`,`deviceId`,`calibration`,`rawData`,`rawHex`,`fat`,`protein`,`somo`,`density`,`water`,`lactose`,`salts`,`freezingPoint`,`temperature`,`gso`,`smo`,`homog`,`farmName`,`farmInn`,`farmLocation`,`herdSize`,`sampleType`,`sampleNumber`,`cowId`,`milkingTime`,`lactationStage`,`sampleTemp`,`acidity`,`preservative`,`samplePrep`,`feedType`,`feedChange`,`healthNotes`,`milkYield`,`comment`,`customTags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

                // Copies one entity into the prepared statement using 1-based indices that match
                // the column list above. Non-nullable fields are bound directly. Each nullable
                // field is checked first and bound with bindNull when absent, because the typed
                // binders take non-null values.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: MeasurementEntity,
                ) {
                    // The raw id goes to the nullif placeholder. An entity with id 0 inserts with
                    // a database-chosen id; one with id 42 inserts as 42, or aborts if 42
                    // conflicts with a uniqueness constraint on the column.
                    statement.bindLong(1, entity.id)
                    // The timestamp is bound as a plain integer. statsByDay later divides it by
                    // 86400000, so its day buckets assume millisecond values.
                    statement.bindLong(2, entity.timestamp)
                    // deviceId, rawData and rawHex are bound without null checks because the
                    // entity declares them non-null. countMatching later compares deviceId and
                    // rawHex by exact text.
                    statement.bindText(3, entity.deviceId)
                    // SQLite has one integer storage class, so the Int calibration widens to Long
                    // for binding. The readers narrow it back with toInt, which returns any
                    // original Int unchanged.
                    statement.bindLong(4, entity.calibration.toLong())
                    statement.bindText(5, entity.rawData)
                    statement.bindText(6, entity.rawHex)
                    // The nullable Double fields from fat through homog (positions 7 to 18) follow
                    // one pattern. Each property is read into a local so the compiler can
                    // smart-cast it to non-null for bindDouble; the code then binds either NULL or
                    // the number at that field's position.
                    val _tmpFat: Double? = entity.fat
                    if (_tmpFat == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindDouble(7, _tmpFat)
                    }
                    val _tmpProtein: Double? = entity.protein
                    if (_tmpProtein == null) {
                        statement.bindNull(8)
                    } else {
                        statement.bindDouble(8, _tmpProtein)
                    }
                    val _tmpSomo: Double? = entity.somo
                    if (_tmpSomo == null) {
                        statement.bindNull(9)
                    } else {
                        statement.bindDouble(9, _tmpSomo)
                    }
                    val _tmpDensity: Double? = entity.density
                    if (_tmpDensity == null) {
                        statement.bindNull(10)
                    } else {
                        statement.bindDouble(10, _tmpDensity)
                    }
                    val _tmpWater: Double? = entity.water
                    if (_tmpWater == null) {
                        statement.bindNull(11)
                    } else {
                        statement.bindDouble(11, _tmpWater)
                    }
                    val _tmpLactose: Double? = entity.lactose
                    if (_tmpLactose == null) {
                        statement.bindNull(12)
                    } else {
                        statement.bindDouble(12, _tmpLactose)
                    }
                    val _tmpSalts: Double? = entity.salts
                    if (_tmpSalts == null) {
                        statement.bindNull(13)
                    } else {
                        statement.bindDouble(13, _tmpSalts)
                    }
                    val _tmpFreezing_point: Double? = entity.freezingPoint
                    if (_tmpFreezing_point == null) {
                        statement.bindNull(14)
                    } else {
                        statement.bindDouble(14, _tmpFreezing_point)
                    }
                    val _tmpTemperature: Double? = entity.temperature
                    if (_tmpTemperature == null) {
                        statement.bindNull(15)
                    } else {
                        statement.bindDouble(15, _tmpTemperature)
                    }
                    val _tmpGso: Double? = entity.gso
                    if (_tmpGso == null) {
                        statement.bindNull(16)
                    } else {
                        statement.bindDouble(16, _tmpGso)
                    }
                    val _tmpSmo: Double? = entity.smo
                    if (_tmpSmo == null) {
                        statement.bindNull(17)
                    } else {
                        statement.bindDouble(17, _tmpSmo)
                    }
                    val _tmpHomog: Double? = entity.homog
                    if (_tmpHomog == null) {
                        statement.bindNull(18)
                    } else {
                        statement.bindDouble(18, _tmpHomog)
                    }
                    // Nullable text fields bind as TEXT or NULL. An empty string is bound as TEXT,
                    // not NULL, so it stays distinguishable from a missing value when read back.
                    val _tmpFarm_name: String? = entity.farmName
                    if (_tmpFarm_name == null) {
                        statement.bindNull(19)
                    } else {
                        statement.bindText(19, _tmpFarm_name)
                    }
                    val _tmpFarm_inn: String? = entity.farmInn
                    if (_tmpFarm_inn == null) {
                        statement.bindNull(20)
                    } else {
                        statement.bindText(20, _tmpFarm_inn)
                    }
                    val _tmpFarm_location: String? = entity.farmLocation
                    if (_tmpFarm_location == null) {
                        statement.bindNull(21)
                    } else {
                        statement.bindText(21, _tmpFarm_location)
                    }
                    // herdSize is an optional Int. Like calibration, it widens to Long, and a null
                    // becomes SQL NULL rather than 0.
                    val _tmpHerd_size: Int? = entity.herdSize
                    if (_tmpHerd_size == null) {
                        statement.bindNull(22)
                    } else {
                        statement.bindLong(22, _tmpHerd_size.toLong())
                    }
                    val _tmpSample_type: String? = entity.sampleType
                    if (_tmpSample_type == null) {
                        statement.bindNull(23)
                    } else {
                        statement.bindText(23, _tmpSample_type)
                    }
                    val _tmpSample_number: String? = entity.sampleNumber
                    if (_tmpSample_number == null) {
                        statement.bindNull(24)
                    } else {
                        statement.bindText(24, _tmpSample_number)
                    }
                    val _tmpCow_id: String? = entity.cowId
                    if (_tmpCow_id == null) {
                        statement.bindNull(25)
                    } else {
                        statement.bindText(25, _tmpCow_id)
                    }
                    val _tmpMilking_time: String? = entity.milkingTime
                    if (_tmpMilking_time == null) {
                        statement.bindNull(26)
                    } else {
                        statement.bindText(26, _tmpMilking_time)
                    }
                    val _tmpLactation_stage: String? = entity.lactationStage
                    if (_tmpLactation_stage == null) {
                        statement.bindNull(27)
                    } else {
                        statement.bindText(27, _tmpLactation_stage)
                    }
                    val _tmpSample_temp: Float? = entity.sampleTemp
                    if (_tmpSample_temp == null) {
                        statement.bindNull(28)
                    } else {
                        statement.bindDouble(28, _tmpSample_temp.toDouble())
                    }
                    val _tmpAcidity: Float? = entity.acidity
                    if (_tmpAcidity == null) {
                        statement.bindNull(29)
                    } else {
                        statement.bindDouble(29, _tmpAcidity.toDouble())
                    }
                    val _tmpPreservative: String? = entity.preservative
                    if (_tmpPreservative == null) {
                        statement.bindNull(30)
                    } else {
                        statement.bindText(30, _tmpPreservative)
                    }
                    val _tmpSample_prep: String? = entity.samplePrep
                    if (_tmpSample_prep == null) {
                        statement.bindNull(31)
                    } else {
                        statement.bindText(31, _tmpSample_prep)
                    }
                    val _tmpFeed_type: String? = entity.feedType
                    if (_tmpFeed_type == null) {
                        statement.bindNull(32)
                    } else {
                        statement.bindText(32, _tmpFeed_type)
                    }
                    val _tmpFeed_change: String? = entity.feedChange
                    if (_tmpFeed_change == null) {
                        statement.bindNull(33)
                    } else {
                        statement.bindText(33, _tmpFeed_change)
                    }
                    val _tmpHealth_notes: String? = entity.healthNotes
                    if (_tmpHealth_notes == null) {
                        statement.bindNull(34)
                    } else {
                        statement.bindText(34, _tmpHealth_notes)
                    }
                    // milkYield is bound at position 35, after the Float fields, so positions do
                    // not follow type groupings. Changing the column list means renumbering every
                    // bind that follows the change.
                    val _tmpMilk_yield: Double? = entity.milkYield
                    if (_tmpMilk_yield == null) {
                        statement.bindNull(35)
                    } else {
                        statement.bindDouble(35, _tmpMilk_yield)
                    }
                    val _tmpComment: String? = entity.comment
                    if (_tmpComment == null) {
                        statement.bindNull(36)
                    } else {
                        statement.bindText(36, _tmpComment)
                    }
                    // customTags is the last placeholder, 37. If a column were added to the INSERT
                    // text but not bound here, SQLite would treat the unbound parameter as NULL
                    // rather than raise an error.
                    val _tmpCustom_tags: String? = entity.customTags
                    if (_tmpCustom_tags == null) {
                        statement.bindNull(37)
                    } else {
                        statement.bindText(37, _tmpCustom_tags)
                    }
                }
            }
    }

    /**
     * Runs the adapter's INSERT on a writable connection inside a transaction; the false and true
     * arguments are read-only and in-transaction. If the insert throws, for example on an OR ABORT
     * conflict, the exception reaches the caller and the transaction does not commit. A successful
     * write marks the measurements table as changed, which makes the Flows from getAllMeasurements
     * and getMeasurementsByDevice run again.
     */
    public override suspend fun insertMeasurement(measurement: MeasurementEntity) {
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            __insertAdapterOfMeasurementEntity.insert(_connection, measurement)
        }
    }

    /**
     * Returns how many rows have the same deviceId, rawHex and fat as the arguments. A null fat
     * matches only rows whose fat is NULL.
     */
    public override suspend fun countMatching(
        deviceId: String,
        rawHex: String,
        fat: Double?,
    ): Int {
        // fat = ? is never true when either side is NULL, so the second clause handles the null
        // case. With fat = null, both placeholders get NULL: the first test fails, and (fat IS
        // NULL AND NULL IS NULL) keeps only rows with no fat. With fat = 3.5, the second clause's
        // ? IS NULL is false, leaving an exact comparison, so a stored 3.5000001 is not counted.
        val _sql: String =
            "SELECT COUNT(*) FROM measurements WHERE deviceId = ? AND rawHex = ? AND (fat = ? OR (fat IS NULL AND ? IS NULL))"
        // Read-only and outside a transaction, the count runs once and returns a plain Int rather
        // than a Flow.
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, deviceId)
                _argIndex = 2
                _stmt.bindText(_argIndex, rawHex)
                _argIndex = 3
                // The same fat value is bound twice because placeholders 3 and 4 are separate
                // parameters, even though they carry one argument. If 4 were left NULL with fat =
                // 3.5, rows with a NULL fat would also be counted.
                if (fat == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindDouble(_argIndex, fat)
                }
                _argIndex = 4
                if (fat == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindDouble(_argIndex, fat)
                }
                val _result: Int
                // COUNT(*) without GROUP BY yields exactly one row, even on an empty table where
                // it is 0, so step normally succeeds. The else branch gives 0 if no row comes
                // back, and the Long count is narrowed to Int.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                // Closing in finally releases the prepared statement whether binding, stepping or
                // reading succeeded or threw. Each call prepares its own statement, so none is
                // shared across calls.
                _stmt.close()
            }
        }
    }

    /**
     * Emits every measurement as a Flow, newest timestamp first. createFlow runs the query when
     * the Flow is collected and again whenever a write invalidates the measurements table named in
     * the array, so collectors receive a fresh full list after each insert or delete. The false
     * argument keeps the query outside a transaction.
     */
    public override fun getAllMeasurements(): Flow<List<MeasurementEntity>> {
        val _sql: String = "SELECT * FROM measurements ORDER BY timestamp DESC"
        return createFlow(__db, false, arrayOf<String>("measurements")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // SELECT * returns columns in the table's own order, so each position is looked up
                // by name. getColumnIndexOrThrow throws if a name is absent, which surfaces a
                // mismatch between table and entity on the first query instead of reading the
                // wrong column.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                // Lookups happen once per query run, not per row, so the loop below only does
                // indexed reads.
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfCalibration: Int = getColumnIndexOrThrow(_stmt, "calibration")
                val _columnIndexOfRawData: Int = getColumnIndexOrThrow(_stmt, "rawData")
                val _columnIndexOfRawHex: Int = getColumnIndexOrThrow(_stmt, "rawHex")
                val _columnIndexOfFat: Int = getColumnIndexOrThrow(_stmt, "fat")
                val _columnIndexOfProtein: Int = getColumnIndexOrThrow(_stmt, "protein")
                val _columnIndexOfSomo: Int = getColumnIndexOrThrow(_stmt, "somo")
                val _columnIndexOfDensity: Int = getColumnIndexOrThrow(_stmt, "density")
                val _columnIndexOfWater: Int = getColumnIndexOrThrow(_stmt, "water")
                val _columnIndexOfLactose: Int = getColumnIndexOrThrow(_stmt, "lactose")
                val _columnIndexOfSalts: Int = getColumnIndexOrThrow(_stmt, "salts")
                val _columnIndexOfFreezingPoint: Int = getColumnIndexOrThrow(_stmt, "freezingPoint")
                val _columnIndexOfTemperature: Int = getColumnIndexOrThrow(_stmt, "temperature")
                val _columnIndexOfGso: Int = getColumnIndexOrThrow(_stmt, "gso")
                val _columnIndexOfSmo: Int = getColumnIndexOrThrow(_stmt, "smo")
                val _columnIndexOfHomog: Int = getColumnIndexOrThrow(_stmt, "homog")
                val _columnIndexOfFarmName: Int = getColumnIndexOrThrow(_stmt, "farmName")
                val _columnIndexOfFarmInn: Int = getColumnIndexOrThrow(_stmt, "farmInn")
                val _columnIndexOfFarmLocation: Int = getColumnIndexOrThrow(_stmt, "farmLocation")
                val _columnIndexOfHerdSize: Int = getColumnIndexOrThrow(_stmt, "herdSize")
                val _columnIndexOfSampleType: Int = getColumnIndexOrThrow(_stmt, "sampleType")
                val _columnIndexOfSampleNumber: Int = getColumnIndexOrThrow(_stmt, "sampleNumber")
                val _columnIndexOfCowId: Int = getColumnIndexOrThrow(_stmt, "cowId")
                val _columnIndexOfMilkingTime: Int = getColumnIndexOrThrow(_stmt, "milkingTime")
                val _columnIndexOfLactationStage: Int = getColumnIndexOrThrow(_stmt, "lactationStage")
                val _columnIndexOfSampleTemp: Int = getColumnIndexOrThrow(_stmt, "sampleTemp")
                val _columnIndexOfAcidity: Int = getColumnIndexOrThrow(_stmt, "acidity")
                val _columnIndexOfPreservative: Int = getColumnIndexOrThrow(_stmt, "preservative")
                val _columnIndexOfSamplePrep: Int = getColumnIndexOrThrow(_stmt, "samplePrep")
                val _columnIndexOfFeedType: Int = getColumnIndexOrThrow(_stmt, "feedType")
                val _columnIndexOfFeedChange: Int = getColumnIndexOrThrow(_stmt, "feedChange")
                val _columnIndexOfHealthNotes: Int = getColumnIndexOrThrow(_stmt, "healthNotes")
                val _columnIndexOfMilkYield: Int = getColumnIndexOrThrow(_stmt, "milkYield")
                val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
                val _columnIndexOfCustomTags: Int = getColumnIndexOrThrow(_stmt, "customTags")
                // An empty table skips the loop and emits an empty list, not null.
                val _result: MutableList<MeasurementEntity> = mutableListOf()
                // step advances to the next row and returns false after the last one. Each
                // iteration builds one entity, so the list keeps the ORDER BY sequence.
                while (_stmt.step()) {
                    val _item: MeasurementEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpDeviceId: String
                    // deviceId, rawData and rawHex are read with getText without a null check,
                    // matching the non-nullable String parameters they feed into the entity.
                    _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
                    val _tmpCalibration: Int
                    // calibration comes back as a 64-bit integer and is narrowed with toInt, the
                    // reverse of the widening in bind.
                    _tmpCalibration = _stmt.getLong(_columnIndexOfCalibration).toInt()
                    val _tmpRawData: String
                    _tmpRawData = _stmt.getText(_columnIndexOfRawData)
                    val _tmpRawHex: String
                    _tmpRawHex = _stmt.getText(_columnIndexOfRawHex)
                    // Each nullable column is tested with isNull before reading, because the
                    // numeric getters cannot report NULL. SQLite returns 0.0 from getDouble on a
                    // NULL, so without the test a missing fat would look like a fat of 0.0.
                    val _tmpFat: Double?
                    if (_stmt.isNull(_columnIndexOfFat)) {
                        _tmpFat = null
                    } else {
                        _tmpFat = _stmt.getDouble(_columnIndexOfFat)
                    }
                    val _tmpProtein: Double?
                    if (_stmt.isNull(_columnIndexOfProtein)) {
                        _tmpProtein = null
                    } else {
                        _tmpProtein = _stmt.getDouble(_columnIndexOfProtein)
                    }
                    val _tmpSomo: Double?
                    if (_stmt.isNull(_columnIndexOfSomo)) {
                        _tmpSomo = null
                    } else {
                        _tmpSomo = _stmt.getDouble(_columnIndexOfSomo)
                    }
                    val _tmpDensity: Double?
                    if (_stmt.isNull(_columnIndexOfDensity)) {
                        _tmpDensity = null
                    } else {
                        _tmpDensity = _stmt.getDouble(_columnIndexOfDensity)
                    }
                    val _tmpWater: Double?
                    if (_stmt.isNull(_columnIndexOfWater)) {
                        _tmpWater = null
                    } else {
                        _tmpWater = _stmt.getDouble(_columnIndexOfWater)
                    }
                    val _tmpLactose: Double?
                    if (_stmt.isNull(_columnIndexOfLactose)) {
                        _tmpLactose = null
                    } else {
                        _tmpLactose = _stmt.getDouble(_columnIndexOfLactose)
                    }
                    val _tmpSalts: Double?
                    if (_stmt.isNull(_columnIndexOfSalts)) {
                        _tmpSalts = null
                    } else {
                        _tmpSalts = _stmt.getDouble(_columnIndexOfSalts)
                    }
                    val _tmpFreezingPoint: Double?
                    if (_stmt.isNull(_columnIndexOfFreezingPoint)) {
                        _tmpFreezingPoint = null
                    } else {
                        _tmpFreezingPoint = _stmt.getDouble(_columnIndexOfFreezingPoint)
                    }
                    val _tmpTemperature: Double?
                    if (_stmt.isNull(_columnIndexOfTemperature)) {
                        _tmpTemperature = null
                    } else {
                        _tmpTemperature = _stmt.getDouble(_columnIndexOfTemperature)
                    }
                    val _tmpGso: Double?
                    if (_stmt.isNull(_columnIndexOfGso)) {
                        _tmpGso = null
                    } else {
                        _tmpGso = _stmt.getDouble(_columnIndexOfGso)
                    }
                    val _tmpSmo: Double?
                    if (_stmt.isNull(_columnIndexOfSmo)) {
                        _tmpSmo = null
                    } else {
                        _tmpSmo = _stmt.getDouble(_columnIndexOfSmo)
                    }
                    val _tmpHomog: Double?
                    if (_stmt.isNull(_columnIndexOfHomog)) {
                        _tmpHomog = null
                    } else {
                        _tmpHomog = _stmt.getDouble(_columnIndexOfHomog)
                    }
                    val _tmpFarmName: String?
                    if (_stmt.isNull(_columnIndexOfFarmName)) {
                        _tmpFarmName = null
                    } else {
                        _tmpFarmName = _stmt.getText(_columnIndexOfFarmName)
                    }
                    val _tmpFarmInn: String?
                    if (_stmt.isNull(_columnIndexOfFarmInn)) {
                        _tmpFarmInn = null
                    } else {
                        _tmpFarmInn = _stmt.getText(_columnIndexOfFarmInn)
                    }
                    val _tmpFarmLocation: String?
                    if (_stmt.isNull(_columnIndexOfFarmLocation)) {
                        _tmpFarmLocation = null
                    } else {
                        _tmpFarmLocation = _stmt.getText(_columnIndexOfFarmLocation)
                    }
                    // herdSize is narrowed from a 64-bit integer to Int, mirroring the widening in
                    // bind; NULL stays null rather than becoming 0.
                    val _tmpHerdSize: Int?
                    if (_stmt.isNull(_columnIndexOfHerdSize)) {
                        _tmpHerdSize = null
                    } else {
                        _tmpHerdSize = _stmt.getLong(_columnIndexOfHerdSize).toInt()
                    }
                    val _tmpSampleType: String?
                    if (_stmt.isNull(_columnIndexOfSampleType)) {
                        _tmpSampleType = null
                    } else {
                        _tmpSampleType = _stmt.getText(_columnIndexOfSampleType)
                    }
                    val _tmpSampleNumber: String?
                    if (_stmt.isNull(_columnIndexOfSampleNumber)) {
                        _tmpSampleNumber = null
                    } else {
                        _tmpSampleNumber = _stmt.getText(_columnIndexOfSampleNumber)
                    }
                    val _tmpCowId: String?
                    if (_stmt.isNull(_columnIndexOfCowId)) {
                        _tmpCowId = null
                    } else {
                        _tmpCowId = _stmt.getText(_columnIndexOfCowId)
                    }
                    val _tmpMilkingTime: String?
                    if (_stmt.isNull(_columnIndexOfMilkingTime)) {
                        _tmpMilkingTime = null
                    } else {
                        _tmpMilkingTime = _stmt.getText(_columnIndexOfMilkingTime)
                    }
                    val _tmpLactationStage: String?
                    if (_stmt.isNull(_columnIndexOfLactationStage)) {
                        _tmpLactationStage = null
                    } else {
                        _tmpLactationStage = _stmt.getText(_columnIndexOfLactationStage)
                    }
                    val _tmpSampleTemp: Float?
                    if (_stmt.isNull(_columnIndexOfSampleTemp)) {
                        _tmpSampleTemp = null
                    } else {
                        _tmpSampleTemp = _stmt.getDouble(_columnIndexOfSampleTemp).toFloat()
                    }
                    val _tmpAcidity: Float?
                    if (_stmt.isNull(_columnIndexOfAcidity)) {
                        _tmpAcidity = null
                    } else {
                        _tmpAcidity = _stmt.getDouble(_columnIndexOfAcidity).toFloat()
                    }
                    val _tmpPreservative: String?
                    if (_stmt.isNull(_columnIndexOfPreservative)) {
                        _tmpPreservative = null
                    } else {
                        _tmpPreservative = _stmt.getText(_columnIndexOfPreservative)
                    }
                    val _tmpSamplePrep: String?
                    if (_stmt.isNull(_columnIndexOfSamplePrep)) {
                        _tmpSamplePrep = null
                    } else {
                        _tmpSamplePrep = _stmt.getText(_columnIndexOfSamplePrep)
                    }
                    val _tmpFeedType: String?
                    if (_stmt.isNull(_columnIndexOfFeedType)) {
                        _tmpFeedType = null
                    } else {
                        _tmpFeedType = _stmt.getText(_columnIndexOfFeedType)
                    }
                    val _tmpFeedChange: String?
                    if (_stmt.isNull(_columnIndexOfFeedChange)) {
                        _tmpFeedChange = null
                    } else {
                        _tmpFeedChange = _stmt.getText(_columnIndexOfFeedChange)
                    }
                    val _tmpHealthNotes: String?
                    if (_stmt.isNull(_columnIndexOfHealthNotes)) {
                        _tmpHealthNotes = null
                    } else {
                        _tmpHealthNotes = _stmt.getText(_columnIndexOfHealthNotes)
                    }
                    val _tmpMilkYield: Double?
                    if (_stmt.isNull(_columnIndexOfMilkYield)) {
                        _tmpMilkYield = null
                    } else {
                        _tmpMilkYield = _stmt.getDouble(_columnIndexOfMilkYield)
                    }
                    val _tmpComment: String?
                    if (_stmt.isNull(_columnIndexOfComment)) {
                        _tmpComment = null
                    } else {
                        _tmpComment = _stmt.getText(_columnIndexOfComment)
                    }
                    val _tmpCustomTags: String?
                    if (_stmt.isNull(_columnIndexOfCustomTags)) {
                        _tmpCustomTags = null
                    } else {
                        _tmpCustomTags = _stmt.getText(_columnIndexOfCustomTags)
                    }
                    // The 37 values are passed positionally, so their order must match the
                    // MeasurementEntity constructor parameters. Two adjacent fields of the same
                    // type, such as fat and protein, would still compile if swapped, but each
                    // would then receive the other's value.
                    _item =
                        MeasurementEntity(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpDeviceId,
                            _tmpCalibration,
                            _tmpRawData,
                            _tmpRawHex,
                            _tmpFat,
                            _tmpProtein,
                            _tmpSomo,
                            _tmpDensity,
                            _tmpWater,
                            _tmpLactose,
                            _tmpSalts,
                            _tmpFreezingPoint,
                            _tmpTemperature,
                            _tmpGso,
                            _tmpSmo,
                            _tmpHomog,
                            _tmpFarmName,
                            _tmpFarmInn,
                            _tmpFarmLocation,
                            _tmpHerdSize,
                            _tmpSampleType,
                            _tmpSampleNumber,
                            _tmpCowId,
                            _tmpMilkingTime,
                            _tmpLactationStage,
                            _tmpSampleTemp,
                            _tmpAcidity,
                            _tmpPreservative,
                            _tmpSamplePrep,
                            _tmpFeedType,
                            _tmpFeedChange,
                            _tmpHealthNotes,
                            _tmpMilkYield,
                            _tmpComment,
                            _tmpCustomTags,
                        )
                    // Rows are appended in the order step returns them, which is the ORDER BY
                    // timestamp DESC order.
                    _result.add(_item)
                }
                // This list becomes the value of the try block, and the finally block closes the
                // statement before createFlow emits it.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Uses the same row mapping as getAllMeasurements, limited to rows whose deviceId equals the
     * argument exactly. It is also a Flow on the whole measurements table, so a write for any
     * device, not just this one, reruns the query and emits again.
     */
    public override fun getMeasurementsByDevice(deviceId: String): Flow<List<MeasurementEntity>> {
        val _sql: String =
            "SELECT * FROM measurements WHERE deviceId = ? ORDER BY timestamp DESC"
        return createFlow(__db, false, arrayOf<String>("measurements")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The single placeholder takes the device id. Under SQLite's default comparison
                // for text, ids that differ only in letter case do not match.
                _stmt.bindText(_argIndex, deviceId)
                // Binding before the column lookup has no effect on the lookup, which only
                // inspects the result's column names, not its data.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfCalibration: Int = getColumnIndexOrThrow(_stmt, "calibration")
                val _columnIndexOfRawData: Int = getColumnIndexOrThrow(_stmt, "rawData")
                val _columnIndexOfRawHex: Int = getColumnIndexOrThrow(_stmt, "rawHex")
                val _columnIndexOfFat: Int = getColumnIndexOrThrow(_stmt, "fat")
                val _columnIndexOfProtein: Int = getColumnIndexOrThrow(_stmt, "protein")
                val _columnIndexOfSomo: Int = getColumnIndexOrThrow(_stmt, "somo")
                val _columnIndexOfDensity: Int = getColumnIndexOrThrow(_stmt, "density")
                val _columnIndexOfWater: Int = getColumnIndexOrThrow(_stmt, "water")
                val _columnIndexOfLactose: Int = getColumnIndexOrThrow(_stmt, "lactose")
                val _columnIndexOfSalts: Int = getColumnIndexOrThrow(_stmt, "salts")
                val _columnIndexOfFreezingPoint: Int = getColumnIndexOrThrow(_stmt, "freezingPoint")
                val _columnIndexOfTemperature: Int = getColumnIndexOrThrow(_stmt, "temperature")
                val _columnIndexOfGso: Int = getColumnIndexOrThrow(_stmt, "gso")
                val _columnIndexOfSmo: Int = getColumnIndexOrThrow(_stmt, "smo")
                val _columnIndexOfHomog: Int = getColumnIndexOrThrow(_stmt, "homog")
                val _columnIndexOfFarmName: Int = getColumnIndexOrThrow(_stmt, "farmName")
                val _columnIndexOfFarmInn: Int = getColumnIndexOrThrow(_stmt, "farmInn")
                val _columnIndexOfFarmLocation: Int = getColumnIndexOrThrow(_stmt, "farmLocation")
                val _columnIndexOfHerdSize: Int = getColumnIndexOrThrow(_stmt, "herdSize")
                val _columnIndexOfSampleType: Int = getColumnIndexOrThrow(_stmt, "sampleType")
                val _columnIndexOfSampleNumber: Int = getColumnIndexOrThrow(_stmt, "sampleNumber")
                val _columnIndexOfCowId: Int = getColumnIndexOrThrow(_stmt, "cowId")
                val _columnIndexOfMilkingTime: Int = getColumnIndexOrThrow(_stmt, "milkingTime")
                val _columnIndexOfLactationStage: Int = getColumnIndexOrThrow(_stmt, "lactationStage")
                val _columnIndexOfSampleTemp: Int = getColumnIndexOrThrow(_stmt, "sampleTemp")
                val _columnIndexOfAcidity: Int = getColumnIndexOrThrow(_stmt, "acidity")
                val _columnIndexOfPreservative: Int = getColumnIndexOrThrow(_stmt, "preservative")
                val _columnIndexOfSamplePrep: Int = getColumnIndexOrThrow(_stmt, "samplePrep")
                val _columnIndexOfFeedType: Int = getColumnIndexOrThrow(_stmt, "feedType")
                val _columnIndexOfFeedChange: Int = getColumnIndexOrThrow(_stmt, "feedChange")
                val _columnIndexOfHealthNotes: Int = getColumnIndexOrThrow(_stmt, "healthNotes")
                val _columnIndexOfMilkYield: Int = getColumnIndexOrThrow(_stmt, "milkYield")
                val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
                val _columnIndexOfCustomTags: Int = getColumnIndexOrThrow(_stmt, "customTags")
                // A device with no rows yields an empty list on every emission.
                val _result: MutableList<MeasurementEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: MeasurementEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpDeviceId: String
                    _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
                    val _tmpCalibration: Int
                    _tmpCalibration = _stmt.getLong(_columnIndexOfCalibration).toInt()
                    val _tmpRawData: String
                    _tmpRawData = _stmt.getText(_columnIndexOfRawData)
                    val _tmpRawHex: String
                    _tmpRawHex = _stmt.getText(_columnIndexOfRawHex)
                    val _tmpFat: Double?
                    if (_stmt.isNull(_columnIndexOfFat)) {
                        _tmpFat = null
                    } else {
                        _tmpFat = _stmt.getDouble(_columnIndexOfFat)
                    }
                    val _tmpProtein: Double?
                    if (_stmt.isNull(_columnIndexOfProtein)) {
                        _tmpProtein = null
                    } else {
                        _tmpProtein = _stmt.getDouble(_columnIndexOfProtein)
                    }
                    val _tmpSomo: Double?
                    if (_stmt.isNull(_columnIndexOfSomo)) {
                        _tmpSomo = null
                    } else {
                        _tmpSomo = _stmt.getDouble(_columnIndexOfSomo)
                    }
                    val _tmpDensity: Double?
                    if (_stmt.isNull(_columnIndexOfDensity)) {
                        _tmpDensity = null
                    } else {
                        _tmpDensity = _stmt.getDouble(_columnIndexOfDensity)
                    }
                    val _tmpWater: Double?
                    if (_stmt.isNull(_columnIndexOfWater)) {
                        _tmpWater = null
                    } else {
                        _tmpWater = _stmt.getDouble(_columnIndexOfWater)
                    }
                    val _tmpLactose: Double?
                    if (_stmt.isNull(_columnIndexOfLactose)) {
                        _tmpLactose = null
                    } else {
                        _tmpLactose = _stmt.getDouble(_columnIndexOfLactose)
                    }
                    val _tmpSalts: Double?
                    if (_stmt.isNull(_columnIndexOfSalts)) {
                        _tmpSalts = null
                    } else {
                        _tmpSalts = _stmt.getDouble(_columnIndexOfSalts)
                    }
                    val _tmpFreezingPoint: Double?
                    if (_stmt.isNull(_columnIndexOfFreezingPoint)) {
                        _tmpFreezingPoint = null
                    } else {
                        _tmpFreezingPoint = _stmt.getDouble(_columnIndexOfFreezingPoint)
                    }
                    val _tmpTemperature: Double?
                    if (_stmt.isNull(_columnIndexOfTemperature)) {
                        _tmpTemperature = null
                    } else {
                        _tmpTemperature = _stmt.getDouble(_columnIndexOfTemperature)
                    }
                    val _tmpGso: Double?
                    if (_stmt.isNull(_columnIndexOfGso)) {
                        _tmpGso = null
                    } else {
                        _tmpGso = _stmt.getDouble(_columnIndexOfGso)
                    }
                    val _tmpSmo: Double?
                    if (_stmt.isNull(_columnIndexOfSmo)) {
                        _tmpSmo = null
                    } else {
                        _tmpSmo = _stmt.getDouble(_columnIndexOfSmo)
                    }
                    val _tmpHomog: Double?
                    if (_stmt.isNull(_columnIndexOfHomog)) {
                        _tmpHomog = null
                    } else {
                        _tmpHomog = _stmt.getDouble(_columnIndexOfHomog)
                    }
                    val _tmpFarmName: String?
                    if (_stmt.isNull(_columnIndexOfFarmName)) {
                        _tmpFarmName = null
                    } else {
                        _tmpFarmName = _stmt.getText(_columnIndexOfFarmName)
                    }
                    val _tmpFarmInn: String?
                    if (_stmt.isNull(_columnIndexOfFarmInn)) {
                        _tmpFarmInn = null
                    } else {
                        _tmpFarmInn = _stmt.getText(_columnIndexOfFarmInn)
                    }
                    val _tmpFarmLocation: String?
                    if (_stmt.isNull(_columnIndexOfFarmLocation)) {
                        _tmpFarmLocation = null
                    } else {
                        _tmpFarmLocation = _stmt.getText(_columnIndexOfFarmLocation)
                    }
                    val _tmpHerdSize: Int?
                    if (_stmt.isNull(_columnIndexOfHerdSize)) {
                        _tmpHerdSize = null
                    } else {
                        _tmpHerdSize = _stmt.getLong(_columnIndexOfHerdSize).toInt()
                    }
                    val _tmpSampleType: String?
                    if (_stmt.isNull(_columnIndexOfSampleType)) {
                        _tmpSampleType = null
                    } else {
                        _tmpSampleType = _stmt.getText(_columnIndexOfSampleType)
                    }
                    val _tmpSampleNumber: String?
                    if (_stmt.isNull(_columnIndexOfSampleNumber)) {
                        _tmpSampleNumber = null
                    } else {
                        _tmpSampleNumber = _stmt.getText(_columnIndexOfSampleNumber)
                    }
                    val _tmpCowId: String?
                    if (_stmt.isNull(_columnIndexOfCowId)) {
                        _tmpCowId = null
                    } else {
                        _tmpCowId = _stmt.getText(_columnIndexOfCowId)
                    }
                    val _tmpMilkingTime: String?
                    if (_stmt.isNull(_columnIndexOfMilkingTime)) {
                        _tmpMilkingTime = null
                    } else {
                        _tmpMilkingTime = _stmt.getText(_columnIndexOfMilkingTime)
                    }
                    val _tmpLactationStage: String?
                    if (_stmt.isNull(_columnIndexOfLactationStage)) {
                        _tmpLactationStage = null
                    } else {
                        _tmpLactationStage = _stmt.getText(_columnIndexOfLactationStage)
                    }
                    val _tmpSampleTemp: Float?
                    if (_stmt.isNull(_columnIndexOfSampleTemp)) {
                        _tmpSampleTemp = null
                    } else {
                        _tmpSampleTemp = _stmt.getDouble(_columnIndexOfSampleTemp).toFloat()
                    }
                    val _tmpAcidity: Float?
                    if (_stmt.isNull(_columnIndexOfAcidity)) {
                        _tmpAcidity = null
                    } else {
                        _tmpAcidity = _stmt.getDouble(_columnIndexOfAcidity).toFloat()
                    }
                    val _tmpPreservative: String?
                    if (_stmt.isNull(_columnIndexOfPreservative)) {
                        _tmpPreservative = null
                    } else {
                        _tmpPreservative = _stmt.getText(_columnIndexOfPreservative)
                    }
                    val _tmpSamplePrep: String?
                    if (_stmt.isNull(_columnIndexOfSamplePrep)) {
                        _tmpSamplePrep = null
                    } else {
                        _tmpSamplePrep = _stmt.getText(_columnIndexOfSamplePrep)
                    }
                    val _tmpFeedType: String?
                    if (_stmt.isNull(_columnIndexOfFeedType)) {
                        _tmpFeedType = null
                    } else {
                        _tmpFeedType = _stmt.getText(_columnIndexOfFeedType)
                    }
                    val _tmpFeedChange: String?
                    if (_stmt.isNull(_columnIndexOfFeedChange)) {
                        _tmpFeedChange = null
                    } else {
                        _tmpFeedChange = _stmt.getText(_columnIndexOfFeedChange)
                    }
                    val _tmpHealthNotes: String?
                    if (_stmt.isNull(_columnIndexOfHealthNotes)) {
                        _tmpHealthNotes = null
                    } else {
                        _tmpHealthNotes = _stmt.getText(_columnIndexOfHealthNotes)
                    }
                    val _tmpMilkYield: Double?
                    if (_stmt.isNull(_columnIndexOfMilkYield)) {
                        _tmpMilkYield = null
                    } else {
                        _tmpMilkYield = _stmt.getDouble(_columnIndexOfMilkYield)
                    }
                    val _tmpComment: String?
                    if (_stmt.isNull(_columnIndexOfComment)) {
                        _tmpComment = null
                    } else {
                        _tmpComment = _stmt.getText(_columnIndexOfComment)
                    }
                    val _tmpCustomTags: String?
                    if (_stmt.isNull(_columnIndexOfCustomTags)) {
                        _tmpCustomTags = null
                    } else {
                        _tmpCustomTags = _stmt.getText(_columnIndexOfCustomTags)
                    }
                    // The constructor order is the same as in getAllMeasurements. This mapping,
                    // that one and the one in getLastMeasurement must all change together when the
                    // entity gains or reorders fields.
                    _item =
                        MeasurementEntity(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpDeviceId,
                            _tmpCalibration,
                            _tmpRawData,
                            _tmpRawHex,
                            _tmpFat,
                            _tmpProtein,
                            _tmpSomo,
                            _tmpDensity,
                            _tmpWater,
                            _tmpLactose,
                            _tmpSalts,
                            _tmpFreezingPoint,
                            _tmpTemperature,
                            _tmpGso,
                            _tmpSmo,
                            _tmpHomog,
                            _tmpFarmName,
                            _tmpFarmInn,
                            _tmpFarmLocation,
                            _tmpHerdSize,
                            _tmpSampleType,
                            _tmpSampleNumber,
                            _tmpCowId,
                            _tmpMilkingTime,
                            _tmpLactationStage,
                            _tmpSampleTemp,
                            _tmpAcidity,
                            _tmpPreservative,
                            _tmpSamplePrep,
                            _tmpFeedType,
                            _tmpFeedChange,
                            _tmpHealthNotes,
                            _tmpMilkYield,
                            _tmpComment,
                            _tmpCustomTags,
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
     * Returns the row with the greatest timestamp, or null when the table is empty. If several
     * rows share that timestamp, SQL leaves their order unspecified, so this query does not fix
     * which of them is returned.
     */
    public override suspend fun getLastMeasurement(): MeasurementEntity? {
        val _sql: String = "SELECT * FROM measurements ORDER BY timestamp DESC LIMIT 1"
        // Unlike the Flow readers, this runs once as a suspend call and does not update when new
        // measurements arrive.
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfCalibration: Int = getColumnIndexOrThrow(_stmt, "calibration")
                val _columnIndexOfRawData: Int = getColumnIndexOrThrow(_stmt, "rawData")
                val _columnIndexOfRawHex: Int = getColumnIndexOrThrow(_stmt, "rawHex")
                val _columnIndexOfFat: Int = getColumnIndexOrThrow(_stmt, "fat")
                val _columnIndexOfProtein: Int = getColumnIndexOrThrow(_stmt, "protein")
                val _columnIndexOfSomo: Int = getColumnIndexOrThrow(_stmt, "somo")
                val _columnIndexOfDensity: Int = getColumnIndexOrThrow(_stmt, "density")
                val _columnIndexOfWater: Int = getColumnIndexOrThrow(_stmt, "water")
                val _columnIndexOfLactose: Int = getColumnIndexOrThrow(_stmt, "lactose")
                val _columnIndexOfSalts: Int = getColumnIndexOrThrow(_stmt, "salts")
                val _columnIndexOfFreezingPoint: Int = getColumnIndexOrThrow(_stmt, "freezingPoint")
                val _columnIndexOfTemperature: Int = getColumnIndexOrThrow(_stmt, "temperature")
                val _columnIndexOfGso: Int = getColumnIndexOrThrow(_stmt, "gso")
                val _columnIndexOfSmo: Int = getColumnIndexOrThrow(_stmt, "smo")
                val _columnIndexOfHomog: Int = getColumnIndexOrThrow(_stmt, "homog")
                val _columnIndexOfFarmName: Int = getColumnIndexOrThrow(_stmt, "farmName")
                val _columnIndexOfFarmInn: Int = getColumnIndexOrThrow(_stmt, "farmInn")
                val _columnIndexOfFarmLocation: Int = getColumnIndexOrThrow(_stmt, "farmLocation")
                val _columnIndexOfHerdSize: Int = getColumnIndexOrThrow(_stmt, "herdSize")
                val _columnIndexOfSampleType: Int = getColumnIndexOrThrow(_stmt, "sampleType")
                val _columnIndexOfSampleNumber: Int = getColumnIndexOrThrow(_stmt, "sampleNumber")
                val _columnIndexOfCowId: Int = getColumnIndexOrThrow(_stmt, "cowId")
                val _columnIndexOfMilkingTime: Int = getColumnIndexOrThrow(_stmt, "milkingTime")
                val _columnIndexOfLactationStage: Int = getColumnIndexOrThrow(_stmt, "lactationStage")
                val _columnIndexOfSampleTemp: Int = getColumnIndexOrThrow(_stmt, "sampleTemp")
                val _columnIndexOfAcidity: Int = getColumnIndexOrThrow(_stmt, "acidity")
                val _columnIndexOfPreservative: Int = getColumnIndexOrThrow(_stmt, "preservative")
                val _columnIndexOfSamplePrep: Int = getColumnIndexOrThrow(_stmt, "samplePrep")
                val _columnIndexOfFeedType: Int = getColumnIndexOrThrow(_stmt, "feedType")
                val _columnIndexOfFeedChange: Int = getColumnIndexOrThrow(_stmt, "feedChange")
                val _columnIndexOfHealthNotes: Int = getColumnIndexOrThrow(_stmt, "healthNotes")
                val _columnIndexOfMilkYield: Int = getColumnIndexOrThrow(_stmt, "milkYield")
                val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
                val _columnIndexOfCustomTags: Int = getColumnIndexOrThrow(_stmt, "customTags")
                val _result: MeasurementEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpDeviceId: String
                    _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
                    val _tmpCalibration: Int
                    _tmpCalibration = _stmt.getLong(_columnIndexOfCalibration).toInt()
                    val _tmpRawData: String
                    _tmpRawData = _stmt.getText(_columnIndexOfRawData)
                    val _tmpRawHex: String
                    _tmpRawHex = _stmt.getText(_columnIndexOfRawHex)
                    val _tmpFat: Double?
                    if (_stmt.isNull(_columnIndexOfFat)) {
                        _tmpFat = null
                    } else {
                        _tmpFat = _stmt.getDouble(_columnIndexOfFat)
                    }
                    val _tmpProtein: Double?
                    if (_stmt.isNull(_columnIndexOfProtein)) {
                        _tmpProtein = null
                    } else {
                        _tmpProtein = _stmt.getDouble(_columnIndexOfProtein)
                    }
                    val _tmpSomo: Double?
                    if (_stmt.isNull(_columnIndexOfSomo)) {
                        _tmpSomo = null
                    } else {
                        _tmpSomo = _stmt.getDouble(_columnIndexOfSomo)
                    }
                    val _tmpDensity: Double?
                    if (_stmt.isNull(_columnIndexOfDensity)) {
                        _tmpDensity = null
                    } else {
                        _tmpDensity = _stmt.getDouble(_columnIndexOfDensity)
                    }
                    val _tmpWater: Double?
                    if (_stmt.isNull(_columnIndexOfWater)) {
                        _tmpWater = null
                    } else {
                        _tmpWater = _stmt.getDouble(_columnIndexOfWater)
                    }
                    val _tmpLactose: Double?
                    if (_stmt.isNull(_columnIndexOfLactose)) {
                        _tmpLactose = null
                    } else {
                        _tmpLactose = _stmt.getDouble(_columnIndexOfLactose)
                    }
                    val _tmpSalts: Double?
                    if (_stmt.isNull(_columnIndexOfSalts)) {
                        _tmpSalts = null
                    } else {
                        _tmpSalts = _stmt.getDouble(_columnIndexOfSalts)
                    }
                    val _tmpFreezingPoint: Double?
                    if (_stmt.isNull(_columnIndexOfFreezingPoint)) {
                        _tmpFreezingPoint = null
                    } else {
                        _tmpFreezingPoint = _stmt.getDouble(_columnIndexOfFreezingPoint)
                    }
                    val _tmpTemperature: Double?
                    if (_stmt.isNull(_columnIndexOfTemperature)) {
                        _tmpTemperature = null
                    } else {
                        _tmpTemperature = _stmt.getDouble(_columnIndexOfTemperature)
                    }
                    val _tmpGso: Double?
                    if (_stmt.isNull(_columnIndexOfGso)) {
                        _tmpGso = null
                    } else {
                        _tmpGso = _stmt.getDouble(_columnIndexOfGso)
                    }
                    val _tmpSmo: Double?
                    if (_stmt.isNull(_columnIndexOfSmo)) {
                        _tmpSmo = null
                    } else {
                        _tmpSmo = _stmt.getDouble(_columnIndexOfSmo)
                    }
                    val _tmpHomog: Double?
                    if (_stmt.isNull(_columnIndexOfHomog)) {
                        _tmpHomog = null
                    } else {
                        _tmpHomog = _stmt.getDouble(_columnIndexOfHomog)
                    }
                    val _tmpFarmName: String?
                    if (_stmt.isNull(_columnIndexOfFarmName)) {
                        _tmpFarmName = null
                    } else {
                        _tmpFarmName = _stmt.getText(_columnIndexOfFarmName)
                    }
                    val _tmpFarmInn: String?
                    if (_stmt.isNull(_columnIndexOfFarmInn)) {
                        _tmpFarmInn = null
                    } else {
                        _tmpFarmInn = _stmt.getText(_columnIndexOfFarmInn)
                    }
                    val _tmpFarmLocation: String?
                    if (_stmt.isNull(_columnIndexOfFarmLocation)) {
                        _tmpFarmLocation = null
                    } else {
                        _tmpFarmLocation = _stmt.getText(_columnIndexOfFarmLocation)
                    }
                    val _tmpHerdSize: Int?
                    if (_stmt.isNull(_columnIndexOfHerdSize)) {
                        _tmpHerdSize = null
                    } else {
                        _tmpHerdSize = _stmt.getLong(_columnIndexOfHerdSize).toInt()
                    }
                    val _tmpSampleType: String?
                    if (_stmt.isNull(_columnIndexOfSampleType)) {
                        _tmpSampleType = null
                    } else {
                        _tmpSampleType = _stmt.getText(_columnIndexOfSampleType)
                    }
                    val _tmpSampleNumber: String?
                    if (_stmt.isNull(_columnIndexOfSampleNumber)) {
                        _tmpSampleNumber = null
                    } else {
                        _tmpSampleNumber = _stmt.getText(_columnIndexOfSampleNumber)
                    }
                    val _tmpCowId: String?
                    if (_stmt.isNull(_columnIndexOfCowId)) {
                        _tmpCowId = null
                    } else {
                        _tmpCowId = _stmt.getText(_columnIndexOfCowId)
                    }
                    val _tmpMilkingTime: String?
                    if (_stmt.isNull(_columnIndexOfMilkingTime)) {
                        _tmpMilkingTime = null
                    } else {
                        _tmpMilkingTime = _stmt.getText(_columnIndexOfMilkingTime)
                    }
                    val _tmpLactationStage: String?
                    if (_stmt.isNull(_columnIndexOfLactationStage)) {
                        _tmpLactationStage = null
                    } else {
                        _tmpLactationStage = _stmt.getText(_columnIndexOfLactationStage)
                    }
                    val _tmpSampleTemp: Float?
                    if (_stmt.isNull(_columnIndexOfSampleTemp)) {
                        _tmpSampleTemp = null
                    } else {
                        _tmpSampleTemp = _stmt.getDouble(_columnIndexOfSampleTemp).toFloat()
                    }
                    val _tmpAcidity: Float?
                    if (_stmt.isNull(_columnIndexOfAcidity)) {
                        _tmpAcidity = null
                    } else {
                        _tmpAcidity = _stmt.getDouble(_columnIndexOfAcidity).toFloat()
                    }
                    val _tmpPreservative: String?
                    if (_stmt.isNull(_columnIndexOfPreservative)) {
                        _tmpPreservative = null
                    } else {
                        _tmpPreservative = _stmt.getText(_columnIndexOfPreservative)
                    }
                    val _tmpSamplePrep: String?
                    if (_stmt.isNull(_columnIndexOfSamplePrep)) {
                        _tmpSamplePrep = null
                    } else {
                        _tmpSamplePrep = _stmt.getText(_columnIndexOfSamplePrep)
                    }
                    val _tmpFeedType: String?
                    if (_stmt.isNull(_columnIndexOfFeedType)) {
                        _tmpFeedType = null
                    } else {
                        _tmpFeedType = _stmt.getText(_columnIndexOfFeedType)
                    }
                    val _tmpFeedChange: String?
                    if (_stmt.isNull(_columnIndexOfFeedChange)) {
                        _tmpFeedChange = null
                    } else {
                        _tmpFeedChange = _stmt.getText(_columnIndexOfFeedChange)
                    }
                    val _tmpHealthNotes: String?
                    if (_stmt.isNull(_columnIndexOfHealthNotes)) {
                        _tmpHealthNotes = null
                    } else {
                        _tmpHealthNotes = _stmt.getText(_columnIndexOfHealthNotes)
                    }
                    val _tmpMilkYield: Double?
                    if (_stmt.isNull(_columnIndexOfMilkYield)) {
                        _tmpMilkYield = null
                    } else {
                        _tmpMilkYield = _stmt.getDouble(_columnIndexOfMilkYield)
                    }
                    val _tmpComment: String?
                    if (_stmt.isNull(_columnIndexOfComment)) {
                        _tmpComment = null
                    } else {
                        _tmpComment = _stmt.getText(_columnIndexOfComment)
                    }
                    val _tmpCustomTags: String?
                    if (_stmt.isNull(_columnIndexOfCustomTags)) {
                        _tmpCustomTags = null
                    } else {
                        _tmpCustomTags = _stmt.getText(_columnIndexOfCustomTags)
                    }
                    _result =
                        MeasurementEntity(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpDeviceId,
                            _tmpCalibration,
                            _tmpRawData,
                            _tmpRawHex,
                            _tmpFat,
                            _tmpProtein,
                            _tmpSomo,
                            _tmpDensity,
                            _tmpWater,
                            _tmpLactose,
                            _tmpSalts,
                            _tmpFreezingPoint,
                            _tmpTemperature,
                            _tmpGso,
                            _tmpSmo,
                            _tmpHomog,
                            _tmpFarmName,
                            _tmpFarmInn,
                            _tmpFarmLocation,
                            _tmpHerdSize,
                            _tmpSampleType,
                            _tmpSampleNumber,
                            _tmpCowId,
                            _tmpMilkingTime,
                            _tmpLactationStage,
                            _tmpSampleTemp,
                            _tmpAcidity,
                            _tmpPreservative,
                            _tmpSamplePrep,
                            _tmpFeedType,
                            _tmpFeedChange,
                            _tmpHealthNotes,
                            _tmpMilkYield,
                            _tmpComment,
                            _tmpCustomTags,
                        )
                } else {
                    // No row means an empty table, which is reported as null rather than as an
                    // exception.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns one DayStatsDto per day bucket between from and to, both inclusive, in ascending day
     * order, optionally limited to one farm and one cow. Days with no matching rows produce no
     * entry, so the list can have gaps.
     */
    public override suspend fun statsByDay(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?,
    ): List<DayStatsDto> {
        // Integer division by 86400000, the number of milliseconds in 24 hours, drops the time of
        // day: 172,800,500 becomes 2, and times 86400000 gives 172,800,000. For epoch
        // milliseconds, these boundaries are UTC midnights. AVG skips NULLs and returns NULL when
        // all of a day's values are NULL, while COUNT(*) counts every row. So fats of 3.0, NULL
        // and 4.0 give avgFat 3.5 with count 3. BETWEEN includes both ends.
        val _sql: String =
            """
        SELECT (timestamp/86400000)*86400000 AS dayStartMillis,
               AVG(fat) AS avgFat, AVG(protein) AS avgProtein, AVG(somo) AS avgSomo,
               AVG(density) AS avgDensity, AVG(water) AS avgWater,
               AVG(lactose) AS avgLactose, AVG(salts) AS avgSalts,
               AVG(freezingPoint) AS avgFreezingPoint, AVG(temperature) AS avgTemperature,
               AVG(gso) AS avgGso, AVG(smo) AS avgSmo, AVG(milkYield) AS avgMilkYield,
               COUNT(*) AS count
        FROM measurements
        WHERE timestamp BETWEEN ? AND ?
          AND (? IS NULL OR farmName = ?)
          AND (?  IS NULL OR cowId  = ?)
        GROUP BY (timestamp/86400000) ORDER BY (timestamp/86400000) ASC
    """
        // Runs once on a read-only connection without a transaction.
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                _argIndex = 3
                // Each optional filter uses a pair of placeholders that hold the same value. Null
                // in both makes (? IS NULL OR ...) true for every row, which disables the filter;
                // a name in both keeps only rows where farmName equals that name. The farm and cow
                // filters are independent, so passing only a cow selects that cow id across all
                // farms.
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                _argIndex = 4
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                _argIndex = 5
                if (cow == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, cow)
                }
                _argIndex = 6
                if (cow == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, cow)
                }
                // Result columns are read by position in SELECT order, from 0 for dayStartMillis
                // to 13 for count. Adding or moving a selected expression shifts every later
                // index.
                val _result: MutableList<DayStatsDto> = mutableListOf()
                while (_stmt.step()) {
                    val _item: DayStatsDto
                    val _tmpDayStartMillis: Long
                    // Column 0 is read as a Long without a null check, relying on every grouped
                    // row having a timestamp.
                    _tmpDayStartMillis = _stmt.getLong(0)
                    // Each average may be NULL for a day where that field was never recorded, so
                    // each is checked before getDouble.
                    val _tmpAvgFat: Double?
                    if (_stmt.isNull(1)) {
                        _tmpAvgFat = null
                    } else {
                        _tmpAvgFat = _stmt.getDouble(1)
                    }
                    val _tmpAvgProtein: Double?
                    if (_stmt.isNull(2)) {
                        _tmpAvgProtein = null
                    } else {
                        _tmpAvgProtein = _stmt.getDouble(2)
                    }
                    val _tmpAvgSomo: Double?
                    if (_stmt.isNull(3)) {
                        _tmpAvgSomo = null
                    } else {
                        _tmpAvgSomo = _stmt.getDouble(3)
                    }
                    val _tmpAvgDensity: Double?
                    if (_stmt.isNull(4)) {
                        _tmpAvgDensity = null
                    } else {
                        _tmpAvgDensity = _stmt.getDouble(4)
                    }
                    val _tmpAvgWater: Double?
                    if (_stmt.isNull(5)) {
                        _tmpAvgWater = null
                    } else {
                        _tmpAvgWater = _stmt.getDouble(5)
                    }
                    val _tmpAvgLactose: Double?
                    if (_stmt.isNull(6)) {
                        _tmpAvgLactose = null
                    } else {
                        _tmpAvgLactose = _stmt.getDouble(6)
                    }
                    val _tmpAvgSalts: Double?
                    if (_stmt.isNull(7)) {
                        _tmpAvgSalts = null
                    } else {
                        _tmpAvgSalts = _stmt.getDouble(7)
                    }
                    val _tmpAvgFreezingPoint: Double?
                    if (_stmt.isNull(8)) {
                        _tmpAvgFreezingPoint = null
                    } else {
                        _tmpAvgFreezingPoint = _stmt.getDouble(8)
                    }
                    val _tmpAvgTemperature: Double?
                    if (_stmt.isNull(9)) {
                        _tmpAvgTemperature = null
                    } else {
                        _tmpAvgTemperature = _stmt.getDouble(9)
                    }
                    val _tmpAvgGso: Double?
                    if (_stmt.isNull(10)) {
                        _tmpAvgGso = null
                    } else {
                        _tmpAvgGso = _stmt.getDouble(10)
                    }
                    val _tmpAvgSmo: Double?
                    if (_stmt.isNull(11)) {
                        _tmpAvgSmo = null
                    } else {
                        _tmpAvgSmo = _stmt.getDouble(11)
                    }
                    val _tmpAvgMilkYield: Double?
                    if (_stmt.isNull(12)) {
                        _tmpAvgMilkYield = null
                    } else {
                        _tmpAvgMilkYield = _stmt.getDouble(12)
                    }
                    val _tmpCount: Int
                    // COUNT(*) is at least 1 for any group that appears in the result.
                    _tmpCount = _stmt.getLong(13).toInt()
                    _item =
                        DayStatsDto(
                            _tmpDayStartMillis,
                            _tmpAvgFat,
                            _tmpAvgProtein,
                            _tmpAvgSomo,
                            _tmpAvgDensity,
                            _tmpAvgWater,
                            _tmpAvgLactose,
                            _tmpAvgSalts,
                            _tmpAvgFreezingPoint,
                            _tmpAvgTemperature,
                            _tmpAvgGso,
                            _tmpAvgSmo,
                            _tmpAvgMilkYield,
                            _tmpCount,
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
     * Returns density and freezingPoint pairs, with each row's id and timestamp, oldest first.
     * Rows are limited to the inclusive time range and the optional farm and cow filters.
     */
    public override suspend fun densityVsFreezing(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?,
    ): List<ScatterDto> {
        // Rows missing either value are excluded in SQL, so every returned point has both
        // coordinates: density becomes x and freezingPoint becomes y.
        val _sql: String =
            """
        SELECT id, timestamp, density AS x, freezingPoint AS y
        FROM measurements
        WHERE timestamp BETWEEN ? AND ?
          AND (? IS NULL OR farmName = ?)
          AND (?  IS NULL OR cowId  = ?)
          AND density IS NOT NULL AND freezingPoint IS NOT NULL
        ORDER BY timestamp ASC
    """
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                _argIndex = 3
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                _argIndex = 4
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                _argIndex = 5
                if (cow == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, cow)
                }
                _argIndex = 6
                if (cow == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, cow)
                }
                val _result: MutableList<ScatterDto> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ScatterDto
                    val _tmpId: Long
                    // id and timestamp come first in the SELECT list and are read without null
                    // checks.
                    _tmpId = _stmt.getLong(0)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(1)
                    // Because of the IS NOT NULL conditions, the null branches for x and y are not
                    // taken for rows of this query. The checks follow the nullable types passed to
                    // ScatterDto.
                    val _tmpX: Double?
                    if (_stmt.isNull(2)) {
                        _tmpX = null
                    } else {
                        _tmpX = _stmt.getDouble(2)
                    }
                    val _tmpY: Double?
                    if (_stmt.isNull(3)) {
                        _tmpY = null
                    } else {
                        _tmpY = _stmt.getDouble(3)
                    }
                    _item =
                        ScatterDto(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpX,
                            _tmpY,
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
     * Averages fat per farm across all rows in the inclusive time range, highest average first,
     * with a row count per farm. Rows without a farm name are left out, so the group key read at
     * position 0 is never NULL.
     */
    public override suspend fun fatByFarm(from: Long, to: Long): List<GroupDto> {
        // SQLite sorts NULL below every number, so with DESC a farm whose rows all lack fat,
        // giving a NULL avg, comes last. count includes rows with a NULL fat: fats of 4.0 and NULL
        // give avg 4.0 with count 2.
        val _sql: String =
            """
        SELECT farmName AS groupKey, AVG(fat) AS avg, COUNT(*) AS count
        FROM measurements
        WHERE timestamp BETWEEN ? AND ? AND farmName IS NOT NULL
        GROUP BY farmName ORDER BY avg DESC
    """
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                val _result: MutableList<GroupDto> = mutableListOf()
                while (_stmt.step()) {
                    val _item: GroupDto
                    val _tmpGroupKey: String
                    _tmpGroupKey = _stmt.getText(0)
                    val _tmpAvg: Double?
                    if (_stmt.isNull(1)) {
                        _tmpAvg = null
                    } else {
                        _tmpAvg = _stmt.getDouble(1)
                    }
                    val _tmpCount: Int
                    // The per-group count is narrowed from Long to Int. It equals the number of
                    // rows for that farm inside the range.
                    _tmpCount = _stmt.getLong(2).toInt()
                    // Positions 0, 1 and 2 map to groupKey, avg and count, in that order.
                    _item = GroupDto(_tmpGroupKey,_tmpAvg,_tmpCount)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Groups like fatByFarm but keys on sampleType and adds an optional farm filter. A null farm
     * covers every farm, and rows with no sampleType are dropped before grouping.
     */
    public override suspend fun fatBySampleType(
        from: Long,
        to: Long,
        farm: String?,
    ): List<GroupDto> {
        val _sql: String =
            """
        SELECT sampleType AS groupKey, AVG(fat) AS avg, COUNT(*) AS count
        FROM measurements
        WHERE timestamp BETWEEN ? AND ?
          AND (? IS NULL OR farmName = ?)
          AND sampleType IS NOT NULL
        GROUP BY sampleType ORDER BY avg DESC
    """
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                _argIndex = 3
                // The farm argument fills placeholders 3 and 4 with the same value, as in the
                // other filtered queries.
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                _argIndex = 4
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                val _result: MutableList<GroupDto> = mutableListOf()
                while (_stmt.step()) {
                    val _item: GroupDto
                    val _tmpGroupKey: String
                    _tmpGroupKey = _stmt.getText(0)
                    val _tmpAvg: Double?
                    if (_stmt.isNull(1)) {
                        _tmpAvg = null
                    } else {
                        _tmpAvg = _stmt.getDouble(1)
                    }
                    val _tmpCount: Int
                    _tmpCount = _stmt.getLong(2).toInt()
                    // Named arguments tie each value to its GroupDto field, so the only order that
                    // must stay aligned with the SELECT list is the read index.
                    _item = GroupDto(
                        groupKey = _tmpGroupKey,
                        avg = _tmpAvg,
                        count = _tmpCount,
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
     * Returns a reduced set of columns for measurements in the inclusive time range, oldest first.
     * It takes optional farm and cow filters and four optional list filters. The SQL text is built
     * on every call because the number of placeholders depends on the list sizes.
     */
    public override suspend fun getMeasurementsForAnalytics(
        from: Long,
        to: Long,
        farm: String?,
        cow: String?,
        sampleType: List<String>?,
        milkingTime: List<String>?,
        lactationStage: List<String>?,
        feedType: List<String>?,
    ): List<MeasurementForAnalyticsDto> {
        // The leading newline and indentation only mirror the query's layout; SQLite ignores that
        // whitespace.
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("\n")
        _stringBuilder.append("        SELECT id, timestamp, fat, protein, somo, density, water, lactose, salts,\n")
        _stringBuilder.append("               freezingPoint, temperature, gso, smo, milkYield,\n")
        _stringBuilder.append("               farmName, cowId, sampleType, milkingTime, lactationStage, feedType\n")
        _stringBuilder.append("        FROM measurements\n")
        _stringBuilder.append("        WHERE timestamp BETWEEN ? AND ?\n")
        _stringBuilder.append("          AND (? IS NULL OR farmName = ?)\n")
        _stringBuilder.append("          AND (? IS NULL OR cowId = ?)\n")
        // Each list filter is written as opening placeholders, IS NULL OR column IN, then a second
        // placeholder group. Each group's count is the list's size, or 1 when the list is null. A
        // null list gives (? IS NULL OR sampleType IN (?)) with both slots bound NULL, so every
        // row passes. A one-element list ["x"] gives the same text with both slots bound to x,
        // keeping only rows whose sampleType is x.
        _stringBuilder.append("          AND (")
        val _inputSize: Int = sampleType?.size ?: 1
        // appendPlaceholders writes the given number of comma-separated question marks into the
        // builder. Both counts for one list come from the same expression, so the two sides of a
        // filter always hold the same number of placeholders.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(" IS NULL OR sampleType IN (")
        val _inputSize_1: Int = sampleType?.size ?: 1
        appendPlaceholders(_stringBuilder, _inputSize_1)
        _stringBuilder.append("))")
        _stringBuilder.append("\n")
        _stringBuilder.append("          AND (")
        // milkingTime, lactationStage and feedType repeat the sampleType pattern, in that order.
        // The binding code below must follow the same order, because placeholders are numbered by
        // their position in the finished text.
        val _inputSize_2: Int = milkingTime?.size ?: 1
        appendPlaceholders(_stringBuilder, _inputSize_2)
        _stringBuilder.append(" IS NULL OR milkingTime IN (")
        val _inputSize_3: Int = milkingTime?.size ?: 1
        appendPlaceholders(_stringBuilder, _inputSize_3)
        _stringBuilder.append("))")
        _stringBuilder.append("\n")
        _stringBuilder.append("          AND (")
        val _inputSize_4: Int = lactationStage?.size ?: 1
        appendPlaceholders(_stringBuilder, _inputSize_4)
        _stringBuilder.append(" IS NULL OR lactationStage IN (")
        val _inputSize_5: Int = lactationStage?.size ?: 1
        appendPlaceholders(_stringBuilder, _inputSize_5)
        _stringBuilder.append("))")
        _stringBuilder.append("\n")
        _stringBuilder.append("          AND (")
        val _inputSize_6: Int = feedType?.size ?: 1
        appendPlaceholders(_stringBuilder, _inputSize_6)
        _stringBuilder.append(" IS NULL OR feedType IN (")
        val _inputSize_7: Int = feedType?.size ?: 1
        appendPlaceholders(_stringBuilder, _inputSize_7)
        _stringBuilder.append("))")
        _stringBuilder.append("\n")
        _stringBuilder.append("        ORDER BY timestamp ASC")
        _stringBuilder.append("\n")
        _stringBuilder.append("    ")
        // The finished text is prepared once per call, inside the read-only block below.
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Placeholders 1 to 6 are fixed: the time range, then the paired farm and cow
                // values. The list filters start at 7.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                _argIndex = 3
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                _argIndex = 4
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                _argIndex = 5
                if (cow == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, cow)
                }
                _argIndex = 6
                if (cow == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, cow)
                }
                // For a non-null list, the loop binds its elements to consecutive slots starting
                // at 7. For a null list, a single NULL goes to slot 7, matching the one
                // placeholder written for it.
                _argIndex = 7
                if (sampleType == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    for (_item: String in sampleType) {
                        _stmt.bindText(_argIndex, _item)
                        _argIndex++
                    }
                }
                // The start index of each later group is recomputed from the sizes rather than
                // taken from the loop's increments, with each list counting as its size, or 1 when
                // null. With sampleType null, milkingTime ["x"], and lactationStage and feedType
                // null, the slot pairs are 7–8, 9–10, 11–12 and 13–14, for 14 placeholders in
                // total.
                _argIndex = 7 + (sampleType?.size ?: 1)
                if (sampleType == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    for (_item_1: String in sampleType) {
                        _stmt.bindText(_argIndex, _item_1)
                        _argIndex++
                    }
                }
                // The second sampleType group ends at slot 6 plus twice its count, so milkingTime
                // starts right after it.
                _argIndex = 7 + (sampleType?.size ?: 1) + (sampleType?.size ?: 1)
                if (milkingTime == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    for (_item_2: String in milkingTime) {
                        _stmt.bindText(_argIndex, _item_2)
                        _argIndex++
                    }
                }
                _argIndex = 7 + (sampleType?.size ?: 1) + (sampleType?.size ?: 1) +
                        (milkingTime?.size ?: 1)
                if (milkingTime == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    for (_item_3: String in milkingTime) {
                        _stmt.bindText(_argIndex, _item_3)
                        _argIndex++
                    }
                }
                _argIndex = 7 + (sampleType?.size ?: 1) + (sampleType?.size ?: 1) +
                        (milkingTime?.size ?: 1) + (milkingTime?.size ?: 1)
                if (lactationStage == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    for (_item_4: String in lactationStage) {
                        _stmt.bindText(_argIndex, _item_4)
                        _argIndex++
                    }
                }
                _argIndex = 7 + (sampleType?.size ?: 1) + (sampleType?.size ?: 1) +
                        (milkingTime?.size ?: 1) + (milkingTime?.size ?: 1) +
                        (lactationStage?.size ?: 1)
                if (lactationStage == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    for (_item_5: String in lactationStage) {
                        _stmt.bindText(_argIndex, _item_5)
                        _argIndex++
                    }
                }
                // lactationStage's second group and both feedType groups follow the same rule.
                // With every list null, the two feedType slots are 13 and 14.
                _argIndex = 7 + (sampleType?.size ?: 1) + (sampleType?.size ?: 1) +
                        (milkingTime?.size ?: 1) + (milkingTime?.size ?: 1) +
                        (lactationStage?.size ?: 1) + (lactationStage?.size ?: 1)
                if (feedType == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    for (_item_6: String in feedType) {
                        _stmt.bindText(_argIndex, _item_6)
                        _argIndex++
                    }
                }
                // The last offset adds all seven earlier group counts; it must gain a term if
                // another list filter is added to the SQL.
                _argIndex = 7 + (sampleType?.size ?: 1) + (sampleType?.size ?: 1) +
                        (milkingTime?.size ?: 1) + (milkingTime?.size ?: 1) +
                        (lactationStage?.size ?: 1) + (lactationStage?.size ?: 1) +
                        (feedType?.size ?: 1)
                if (feedType == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    for (_item_7: String in feedType) {
                        _stmt.bindText(_argIndex, _item_7)
                        _argIndex++
                    }
                }
                // Columns are read by their position in the explicit SELECT list, from 0 for id to
                // 19 for feedType, so a change to that list means renumbering these reads.
                val _result: MutableList<MeasurementForAnalyticsDto> = mutableListOf()
                while (_stmt.step()) {
                    val _item_8: MeasurementForAnalyticsDto
                    val _tmpId: Long
                    // id and timestamp are read without null checks; every other selected column
                    // may be NULL and is tested first.
                    _tmpId = _stmt.getLong(0)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(1)
                    val _tmpFat: Double?
                    if (_stmt.isNull(2)) {
                        _tmpFat = null
                    } else {
                        _tmpFat = _stmt.getDouble(2)
                    }
                    val _tmpProtein: Double?
                    if (_stmt.isNull(3)) {
                        _tmpProtein = null
                    } else {
                        _tmpProtein = _stmt.getDouble(3)
                    }
                    val _tmpSomo: Double?
                    if (_stmt.isNull(4)) {
                        _tmpSomo = null
                    } else {
                        _tmpSomo = _stmt.getDouble(4)
                    }
                    val _tmpDensity: Double?
                    if (_stmt.isNull(5)) {
                        _tmpDensity = null
                    } else {
                        _tmpDensity = _stmt.getDouble(5)
                    }
                    val _tmpWater: Double?
                    if (_stmt.isNull(6)) {
                        _tmpWater = null
                    } else {
                        _tmpWater = _stmt.getDouble(6)
                    }
                    val _tmpLactose: Double?
                    if (_stmt.isNull(7)) {
                        _tmpLactose = null
                    } else {
                        _tmpLactose = _stmt.getDouble(7)
                    }
                    val _tmpSalts: Double?
                    if (_stmt.isNull(8)) {
                        _tmpSalts = null
                    } else {
                        _tmpSalts = _stmt.getDouble(8)
                    }
                    val _tmpFreezingPoint: Double?
                    if (_stmt.isNull(9)) {
                        _tmpFreezingPoint = null
                    } else {
                        _tmpFreezingPoint = _stmt.getDouble(9)
                    }
                    val _tmpTemperature: Double?
                    if (_stmt.isNull(10)) {
                        _tmpTemperature = null
                    } else {
                        _tmpTemperature = _stmt.getDouble(10)
                    }
                    val _tmpGso: Double?
                    if (_stmt.isNull(11)) {
                        _tmpGso = null
                    } else {
                        _tmpGso = _stmt.getDouble(11)
                    }
                    val _tmpSmo: Double?
                    if (_stmt.isNull(12)) {
                        _tmpSmo = null
                    } else {
                        _tmpSmo = _stmt.getDouble(12)
                    }
                    val _tmpMilkYield: Double?
                    if (_stmt.isNull(13)) {
                        _tmpMilkYield = null
                    } else {
                        _tmpMilkYield = _stmt.getDouble(13)
                    }
                    // The six text fields come back as stored, NULL included, because a null
                    // filter also lets rows with a NULL farmName, cowId or category through.
                    val _tmpFarmName: String?
                    if (_stmt.isNull(14)) {
                        _tmpFarmName = null
                    } else {
                        _tmpFarmName = _stmt.getText(14)
                    }
                    val _tmpCowId: String?
                    if (_stmt.isNull(15)) {
                        _tmpCowId = null
                    } else {
                        _tmpCowId = _stmt.getText(15)
                    }
                    val _tmpSampleType: String?
                    if (_stmt.isNull(16)) {
                        _tmpSampleType = null
                    } else {
                        _tmpSampleType = _stmt.getText(16)
                    }
                    val _tmpMilkingTime: String?
                    if (_stmt.isNull(17)) {
                        _tmpMilkingTime = null
                    } else {
                        _tmpMilkingTime = _stmt.getText(17)
                    }
                    val _tmpLactationStage: String?
                    if (_stmt.isNull(18)) {
                        _tmpLactationStage = null
                    } else {
                        _tmpLactationStage = _stmt.getText(18)
                    }
                    val _tmpFeedType: String?
                    if (_stmt.isNull(19)) {
                        _tmpFeedType = null
                    } else {
                        _tmpFeedType = _stmt.getText(19)
                    }
                    // Named arguments tie each value to its field, so the DTO's own parameter
                    // order does not matter here.
                    _item_8 = MeasurementForAnalyticsDto(
                        id = _tmpId,
                        timestamp = _tmpTimestamp,
                        fat = _tmpFat,
                        protein = _tmpProtein,
                        somo = _tmpSomo,
                        density = _tmpDensity,
                        water = _tmpWater,
                        lactose = _tmpLactose,
                        salts = _tmpSalts,
                        freezingPoint = _tmpFreezingPoint,
                        temperature = _tmpTemperature,
                        gso = _tmpGso,
                        smo = _tmpSmo,
                        milkYield = _tmpMilkYield,
                        farmName = _tmpFarmName,
                        cowId = _tmpCowId,
                        sampleType = _tmpSampleType,
                        milkingTime = _tmpMilkingTime,
                        lactationStage = _tmpLactationStage,
                        feedType = _tmpFeedType,
                    )
                    _result.add(_item_8)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists each distinct non-null farm name that appears in at least one row of the inclusive
     * time range, sorted. Under SQLite's default BINARY comparison, text orders by bytes, so
     * "Zeta" sorts before "alpha" unless the column declares another collation. An empty range
     * gives an empty list.
     */
    public override suspend fun getUniqueFarmNames(from: Long, to: Long): List<String> {
        val _sql: String =
            "SELECT DISTINCT farmName FROM measurements WHERE farmName IS NOT NULL AND timestamp BETWEEN ? AND ? ORDER BY farmName"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                val _result: MutableList<String> = mutableListOf()
                // Each step yields one distinct name, so the list holds no duplicates.
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns distinct non-null cow ids within the time range, sorted, optionally limited to one
     * farm by placeholders 3 and 4. With farm null, ids from every farm are merged, so an id used
     * at two farms appears once.
     */
    public override suspend fun getUniqueCowIds(from: Long, to: Long, farm: String?):
            List<String> {
        val _sql: String =
            "SELECT DISTINCT cowId FROM measurements WHERE cowId IS NOT NULL AND timestamp BETWEEN ? AND ? AND (? IS NULL OR farmName = ?) ORDER BY cowId"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                _argIndex = 3
                // The farm is bound twice to match the two placeholders in (? IS NULL OR farmName
                // = ?).
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                _argIndex = 4
                if (farm == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, farm)
                }
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns distinct non-null sample types in the inclusive range, sorted. Unlike
     * getUniqueCowIds, there is no farm filter, so types from every farm are included.
     */
    public override suspend fun getUniqueSampleTypes(from: Long, to: Long): List<String> {
        val _sql: String =
            "SELECT DISTINCT sampleType FROM measurements WHERE sampleType IS NOT NULL AND timestamp BETWEEN ? AND ? ORDER BY sampleType"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Follows the same query shape for milkingTime: distinct, non-null, inside the inclusive
     * range, and sorted by the column's comparison.
     */
    public override suspend fun getUniqueMilkingTimes(from: Long, to: Long): List<String> {
        val _sql: String =
            "SELECT DISTINCT milkingTime FROM measurements WHERE milkingTime IS NOT NULL AND timestamp BETWEEN ? AND ? ORDER BY milkingTime"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Follows the same shape for lactationStage. Under the default comparison, two stages that
     * differ only in letter case are listed as separate values.
     */
    public override suspend fun getUniqueLactationStages(from: Long, to: Long): List<String> {
        val _sql: String =
            "SELECT DISTINCT lactationStage FROM measurements WHERE lactationStage IS NOT NULL AND timestamp BETWEEN ? AND ? ORDER BY lactationStage"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Follows the same shape for feedType. Values come back exactly as stored, so entries that
     * differ only by trailing spaces are listed separately.
     */
    public override suspend fun getUniqueFeedTypes(from: Long, to: Long): List<String> {
        val _sql: String =
            "SELECT DISTINCT feedType FROM measurements WHERE feedType IS NOT NULL AND timestamp BETWEEN ? AND ? ORDER BY feedType"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, from)
                _argIndex = 2
                _stmt.bindLong(_argIndex, to)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every row from measurements inside a write transaction. Afterwards, the Flows over
     * the table run again and emit empty lists, and getLastMeasurement returns null until a new
     * insert.
     */
    public override suspend fun deleteAllMeasurements() {
        val _sql: String = "DELETE FROM measurements"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // A DELETE produces no rows, so the boolean from step is ignored. Database errors
                // reach the caller as exceptions through performSuspending.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports the type converters this DAO depends on. The list is empty because every field is
     * bound and read with the built-in long, double, text and null accessors.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
