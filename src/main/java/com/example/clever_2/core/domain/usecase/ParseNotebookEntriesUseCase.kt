package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.NotebookEntry
import java.util.UUID
import javax.inject.Inject
import org.json.JSONArray

/**
 * Парсинг JSON в список записей дневника (domain-модель [NotebookEntry]).
 */
class ParseNotebookEntriesUseCase @Inject constructor() {

    operator fun invoke(json: String?): List<NotebookEntry> {
        // Null and empty input both give an empty list without constructing a JSONArray.
        if (json.isNullOrEmpty()) return emptyList()
        val result = mutableListOf<NotebookEntry>()
        try {
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                // A missing id gets a new random UUID on every parse, so it only stays stable once
                // saved.
                val id = obj.optString("id", UUID.randomUUID().toString())
                // time, deviceId and rawData are required; an entry missing one is skipped.
                if (!obj.has("time") || !obj.has("deviceId") || !obj.has("rawData")) continue
                val time = obj.getString("time")
                val cal = obj.optInt("cal", 0)
                val deviceId = obj.getString("deviceId")
                val rawData = obj.getString("rawData")
                val comment = obj.optString("comment", "")
                // A missing timestamp falls back to the time of parsing.
                val timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                // A missing key and an empty string both become null.
                val farmName = obj.optString("farmName").takeIf { it.isNotEmpty() }
                val cowId = obj.optString("cowId").takeIf { it.isNotEmpty() }
                val sampleType = obj.optString("sampleType").takeIf { it.isNotEmpty() }
                val milkYield = if (obj.has("milkYield")) {
                    // optDouble gives NaN for non-numeric values; those become null.
                    val v = obj.optDouble("milkYield")
                    if (v.isNaN()) null else v
                } else null
                val tagsJson = obj.optString("tagsJson").takeIf { it.isNotEmpty() }
                result.add(
                    NotebookEntry(
                        id = id,
                        time = time,
                        cal = cal,
                        deviceId = deviceId,
                        rawData = rawData,
                        comment = comment,
                        timestamp = timestamp,
                        farmName = farmName,
                        cowId = cowId,
                        sampleType = sampleType,
                        milkYield = milkYield,
                        tagsJson = tagsJson
                    )
                )
            }
        } catch (_: Exception) {
            // Возвращаем успешно распарсенные
        }
        // Text that is not a JSON array gives the entries parsed so far; an element that is not
        // a complete entry is skipped and the loop goes on.
        return result
    }
}
