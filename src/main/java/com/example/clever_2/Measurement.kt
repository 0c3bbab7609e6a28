package com.example.clever_2

/**
 * Keys of metrics follow MeasurementFrameDecoder.SLOT_KEYS, so renaming a key there leaves stored
 * values here unmatched.
 */
data class Measurement(
    val time: String,
    val cal: Int,
    val deviceId: String,
    val rawData: String,
    val rawHex: String,           // raw bytes as hex string for debugging
    val isHeader: Boolean = false,
    val isAverage: Boolean = false,
    val childMeasurements: List<Measurement> = emptyList(),
    // Values keyed by sparse field id: temp, fat, somm, dens, prot, water, gso, lact, salt, smo, froz, homog
    val metrics: Map<String, Double>? = null,
    // Sample passport fields
    val sampleNumber: String? = null,
    val milkYield: Double? = null,
    // Tags as JSON string
    val tagsJson: String? = null,
)
