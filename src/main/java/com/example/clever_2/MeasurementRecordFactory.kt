/*
 * Maps a decoded metric map and a JSON draft snapshot onto one MeasurementRecord. Each metric is
 * read by its slot key, so a key missing from the map becomes null. Passport text fields turn
 * empty strings into null, and numeric fields are parsed, becoming null when parsing fails.
 */
package com.example.clever_2

import com.example.clever_2.core.model.MeasurementRecord
import org.json.JSONObject

/** Маппит dynamic map + снимок черновика в MeasurementRecord. */
object MeasurementRecordFactory {

    /**
     * Arguments go to MeasurementRecord by position, so their order must match its constructor.
     * Two neighbouring values of the same type that are swapped would still compile.
     */
    fun create(
        deviceId: String,
        calibration: Int,
        rawData: String,
        rawHex: String,
        metrics: Map<String, Double>,
        draftSnapshot: JSONObject
    ): MeasurementRecord {
        // optString gives an empty string for a missing key. For example, herdSize "120" becomes
        // 120, while "abc" or a missing key becomes null. sampleTemp "4.5" becomes 4.5f.
        return MeasurementRecord(
            deviceId,
            calibration,
            rawData,
            rawHex,
            metrics["fat"],
            metrics["prot"],
            metrics["somm"],
            metrics["dens"],
            metrics["water"],
            metrics["lact"],
            metrics["salt"],
            metrics["froz"],
            metrics["temp"],
            metrics["gso"],
            metrics["smo"],
            metrics["homog"],
            // Паспорт образца
            draftSnapshot.optString("farmName").ifEmpty { null },
            draftSnapshot.optString("farmInn").ifEmpty { null },
            draftSnapshot.optString("farmLocation").ifEmpty { null },
            draftSnapshot.optString("herdSize").toIntOrNull(),
            draftSnapshot.optString("sampleType").ifEmpty { null },
            draftSnapshot.optString("sampleNumber").ifEmpty { null },
            draftSnapshot.optString("cowId").ifEmpty { null },
            draftSnapshot.optString("milkingTime").ifEmpty { null },
            draftSnapshot.optString("lactationStage").ifEmpty { null },
            draftSnapshot.optString("sampleTemp").toFloatOrNull(),
            draftSnapshot.optString("acidity").toFloatOrNull(),
            draftSnapshot.optString("preservative").ifEmpty { null },
            draftSnapshot.optString("samplePrep").ifEmpty { null },
            draftSnapshot.optString("feedType").ifEmpty { null },
            draftSnapshot.optString("feedChange").ifEmpty { null },
            draftSnapshot.optString("healthNotes").ifEmpty { null },
            draftSnapshot.optString("milkYield").toDoubleOrNull(),
            // Комментарий
            draftSnapshot.optString("comment").ifEmpty { null },
            draftSnapshot.optString("customTags").ifEmpty { null }
        )
    }
}
