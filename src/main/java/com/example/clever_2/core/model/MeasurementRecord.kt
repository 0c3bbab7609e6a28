/*
 * An immutable record of one device reading, pairing its raw output and parsed milk-quality values
 * with optional farm, sample, feed and note details.
 */
package com.example.clever_2.core.model

/**
 * Only deviceId is required. Calibration defaults to 0 and the raw strings to empty, and every
 * other field defaults to null, so an absent value is null rather than zero. Equality compares all
 * fields.
 */
data class MeasurementRecord(
    val deviceId: String,
    val calibration: Int = 0,
    val rawData: String = "",
    val rawHex: String = "",
    val fat: Double? = null,
    val protein: Double? = null,
    val somo: Double? = null,
    val density: Double? = null,
    val water: Double? = null,
    val lactose: Double? = null,
    val salts: Double? = null,
    val freezingPoint: Double? = null,
    val temperature: Double? = null,
    val gso: Double? = null,
    val smo: Double? = null,
    val homog: Double? = null,

    val farmName: String? = null,
    val farmInn: String? = null,
    val farmLocation: String? = null,
    val herdSize: Int? = null,

    val sampleType: String? = null,
    val sampleNumber: String? = null,
    val cowId: String? = null,
    val milkingTime: String? = null,
    val lactationStage: String? = null,
    val sampleTemp: Float? = null,
    val acidity: Float? = null,
    val preservative: String? = null,
    val samplePrep: String? = null,

    val feedType: String? = null,
    val feedChange: String? = null,
    val healthNotes: String? = null,
    val milkYield: Double? = null,

    val comment: String? = null,
    val customTags: String? = null
)
