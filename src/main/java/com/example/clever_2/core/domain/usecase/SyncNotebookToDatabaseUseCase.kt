/*
 * Rebuilds the measurements table from a list of notebook entries. All stored measurements are
 * deleted first, then each entry is turned into one MeasurementEntity and inserted. Readings are
 * pulled from the free-text rawData with a name-value pattern. Farm and sample details come from
 * the entry's own fields first and from its tagsJson object second. rawHex is always left empty.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.database.MeasurementDao
import com.example.clever_2.core.database.MeasurementEntity
import com.example.clever_2.core.model.NotebookEntry
import javax.inject.Inject
import org.json.JSONObject

/**
 * Синхронизация списка тетрадей (внешнее представление) в таблицу measurements
 */
class SyncNotebookToDatabaseUseCase @Inject constructor(
    private val measurementDao: MeasurementDao
) {
    suspend operator fun invoke(entries: List<NotebookEntry>) {
        // Deletion comes first so that the table ends up holding only the given entries. An empty
        // list just clears it.
        measurementDao.deleteAllMeasurements()
        entries.forEach { notebook ->
            // Парсим значения из rawData
            val valuesMap = mutableMapOf<String, Double>()
            // Matches "name: value" pairs in rawData, e.g. "Жир: 3,5" gives name "Жир" and value
            // "3,5"; a unit such as "°C" after the number stays out of the value. A Unicode minus
            // sign is accepted before the digits. Density is printed less 1000 (28.50 for 1028.5).
            val pattern = Regex("""([А-Яа-яA-Za-z0-9\.\s]+):\s*([−-]?\d+(?:[\.,]\d+)?)[°СC]*""")
            pattern.findAll(notebook.rawData).forEach { match ->
                val name = match.groupValues[1].trim()
                // Brings the number into Kotlin's format: a Unicode minus becomes '-' and a
                // decimal comma becomes a point, so "−0,52" parses as -0.52.
                var valStr = match.groupValues[2].replace('−', '-').replace(',', '.')
                val v = valStr.toDoubleOrNull()
                if (name.isNotEmpty() && v != null) {
                    // Keywords are tested in this order, ignoring case, and the first one found in
                    // the name wins. A name containing both "Темп" and "Жир" therefore maps to
                    // temp.
                    val key = when {
                        name.contains("Темп", true) -> "temp"
                        name.contains("Жир", true) -> "fat"
                        name.contains("СОМО", true) -> "somm"
                        // When the entity is built, 1000 is added back to this value if it lies
                        // strictly between 0 and 1000. So "Плотн: 28,50" gives 28.5 and is stored
                        // as 1028.5, while a reading already written as 1028.5 is kept as it is.
                        name.contains("Плотн", true) -> "dens"
                        name.contains("Белок", true) -> "prot"
                        name.contains("Вода", true) -> "water"
                        name.contains("ГСО", true) -> "gso"
                        name.contains("Лактоз", true) -> "lact"
                        name.contains("Соли", true) -> "salt"
                        name.contains("СМО", true) -> "smo"
                        name.contains("Замерз", true) -> "froz"
                        name.contains("Гомоген", true) -> "homog"
                        else -> null
                    }
                    if (key != null) {
                        // If the same quantity appears twice in rawData, the later match
                        // overwrites the earlier one.
                        valuesMap[key] = v
                    }
                }
            }

            // Парсим теги для получения дополнительных данных
            val tags: JSONObject? = if (notebook.tagsJson.isNullOrEmpty()) null else {
                // Malformed tagsJson becomes null here, so every field taken only from tags is
                // null. The entry's own fields are still saved, and customTags keeps the raw
                // tagsJson text either way.
                try {
                    JSONObject(notebook.tagsJson)
                } catch (e: Exception) {
                    null
                }
            }

            // Создаем сущность для вставки в БД
            // Порядок полей в data class MeasurementEntity важен, поэтому используем именованные аргументы
            val measurementEntity = MeasurementEntity(
                timestamp = notebook.timestamp,
                deviceId = notebook.deviceId,
                calibration = notebook.cal,
                rawData = notebook.rawData,
                rawHex = "", // В notebook нет rawHex
                fat = valuesMap["fat"],
                protein = valuesMap["prot"],
                somo = valuesMap["somm"],
                density = valuesMap["dens"]?.let { if (it > 0 && it < 1000) it + 1000 else it },
                water = valuesMap["water"],
                lactose = valuesMap["lact"],
                salts = valuesMap["salt"],
                freezingPoint = valuesMap["froz"],
                temperature = valuesMap["temp"],
                gso = valuesMap["gso"],
                smo = valuesMap["smo"],
                homog = valuesMap["homog"],
                farmName = notebook.farmName ?: tags?.optString("farmName")?.takeIf { it.isNotEmpty() },
                farmInn = tags?.optString("farmInn")?.takeIf { it.isNotEmpty() },
                farmLocation = tags?.optString("farmLocation")?.takeIf { it.isNotEmpty() },
                herdSize = tags?.optString("herdSize")?.toIntOrNull(),
                sampleType = notebook.sampleType ?: tags?.optString("sampleType")?.takeIf { it.isNotEmpty() },
                sampleNumber = tags?.optString("sampleNumber")?.takeIf { it.isNotEmpty() },
                cowId = notebook.cowId ?: tags?.optString("cowId")?.takeIf { it.isNotEmpty() },
                milkingTime = tags?.optString("milkingTime")?.takeIf { it.isNotEmpty() },
                lactationStage = tags?.optString("lactationStage")?.takeIf { it.isNotEmpty() },
                sampleTemp = tags?.optString("sampleTemp")?.toFloatOrNull(),
                acidity = tags?.optString("acidity")?.toFloatOrNull(),
                preservative = tags?.optString("preservative")?.takeIf { it.isNotEmpty() },
                samplePrep = tags?.optString("samplePrep")?.takeIf { it.isNotEmpty() },
                feedType = tags?.optString("feedType")?.takeIf { it.isNotEmpty() },
                feedChange = tags?.optString("feedChange")?.takeIf { it.isNotEmpty() },
                healthNotes = tags?.optString("healthNotes")?.takeIf { it.isNotEmpty() },
                milkYield = notebook.milkYield ?: tags?.optString("milkYield")?.takeIf { it.isNotEmpty() }?.toDoubleOrNull(),
                comment = notebook.comment.takeIf { it.isNotEmpty() } ?: tags?.optString("comment")?.takeIf { it.isNotEmpty() },
                customTags = notebook.tagsJson
            )
            // Each entry is inserted as soon as it is built. For farmName, sampleType, cowId and
            // milkYield, the entry's own value wins and tags fill in only when that value is null.
            // comment falls back to tags when it is empty. Empty tag strings count as absent.
            measurementDao.insertMeasurement(measurementEntity)
        }
    }
}
