/*
 * Immutable notebook record; if omitted, id becomes a new random UUID string and timestamp the
 * current epoch milliseconds, both fixed when the object is built.
 */
package com.example.clever_2.core.model

import java.util.UUID

data class NotebookEntry(val id: String = UUID.randomUUID().toString(), val time: String, val cal: Int = 0, val deviceId: String, val rawData: String, val comment: String = "", val timestamp: Long = System.currentTimeMillis(), val farmName: String? = null, val cowId: String? = null, val sampleType: String? = null, val milkYield: Double? = null, val tagsJson: String? = null)
