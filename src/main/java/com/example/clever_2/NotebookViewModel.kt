/*
 * Holds the notebook entry list as a StateFlow, loaded from storage when the ViewModel is built.
 * Every edit goes through update, which publishes the new list, saves it and queues a database
 * sync behind syncLock. Both add paths remove duplicates by (time, deviceId, rawData) and put the
 * new entries in front. removeAt and restore work together as an index-based undo. Comment and tag
 * edits find the entry by identity or equality and swap in a changed copy.
 */
package com.example.clever_2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.clever_2.core.domain.usecase.GetDemoNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.LoadNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.SaveNotebookEntriesUseCase
import com.example.clever_2.core.domain.usecase.SyncNotebookToDatabaseUseCase
import com.example.clever_2.core.model.NotebookEntry
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ViewModel блокнота. При создании и после каждого изменения синхронизирует
 * записи с БД через [SyncNotebookToDatabaseUseCase].
 */
@HiltViewModel
class NotebookViewModel @Inject constructor(
    private val loadNotebookEntries: LoadNotebookEntriesUseCase,
    private val saveNotebookEntries: SaveNotebookEntriesUseCase,
    private val syncNotebookToDatabaseUseCase: SyncNotebookToDatabaseUseCase,
    private val getDemoNotebookEntriesUseCase: GetDemoNotebookEntriesUseCase
) : ViewModel() {

    /**
     * The first load runs on the thread that builds the ViewModel.
     */
    private val _entries = MutableStateFlow(loadNotebookEntries())
    val entries: StateFlow<List<NotebookEntry>> = _entries.asStateFlow()

    // Each sync empties the table and refills it; the fair lock runs them one at a time, in order.
    private val syncLock = Mutex()

    init {
        viewModelScope.launch {
            // The startup sync takes the same lock as the syncs queued by update, so the two
            // cannot interleave.
            syncLock.withLock { syncNotebookToDatabaseUseCase(_entries.value) }
        }
    }

    fun reload() {
        // Neither saves nor syncs, so the database keeps the last synced list until the next edit.
        _entries.value = loadNotebookEntries()
    }

    /**
     * Снэпшот: добавить текущие значения датчиков с указанными тегами.
     * Дедупликация по (время, deviceId, rawData).
     */
    fun addFromMeasurements(
        measurements: List<Measurement>,
        farmName: String?,
        cowId: String?,
        sampleType: String?,
        tagsJson: String? = null
    ): Int {
        val current = _entries.value
        // New keys are added as entries are accepted, so repeats inside the input also collapse:
        // two measurements with the same time, device and raw data give one entry.
        val existing = current.map { Triple(it.time, it.deviceId, it.rawData) }.toMutableSet()
        val toAdd = mutableListOf<NotebookEntry>()
        for (m in measurements) {
            // Header rows are never stored.
            if (m.isHeader) continue
            val key = Triple(m.time, m.deviceId, m.rawData)
            if (key in existing) continue
            existing.add(key)
            toAdd.add(
                NotebookEntry(
                    time = m.time,
                    cal = m.cal,
                    deviceId = m.deviceId,
                    rawData = m.rawData,
                    farmName = farmName,
                    cowId = cowId,
                    sampleType = sampleType,
                    tagsJson = tagsJson
                )
            )
        }
        // When every item is a duplicate or the input is empty, nothing is saved or synced.
        if (toAdd.isEmpty()) return 0
        // New entries keep their input order ahead of the old ones: current [A] plus input [X, Y]
        // gives [X, Y, A].
        update(toAdd + current)
        return toAdd.size
    }

    /**
     * Импорт истории — добавляет в блокнот с дедупликацией.
     */
    fun importFromHistory(history: List<NotebookEntry>): Int {
        val current = _entries.value
        val existing = current.map { Triple(it.time, it.deviceId, it.rawData) }.toMutableSet()
        val toAdd = mutableListOf<NotebookEntry>()
        for (entry in history) {
            val key = Triple(entry.time, entry.deviceId, entry.rawData)
            if (key in existing) continue
            existing.add(key)
            toAdd.add(entry)
        }
        if (toAdd.isEmpty()) return 0
        update(toAdd + current)
        return toAdd.size
    }

    /**
     * Demo entries go through the same duplicate check, so loading them twice adds them once; the
     * result is the number added.
     */
    fun loadDemoEntries(): Int = importFromHistory(getDemoNotebookEntriesUseCase())

    fun removeAt(index: Int): NotebookEntry? {
        val current = _entries.value
        // An index out of range returns null and leaves the list unchanged.
        if (index !in current.indices) return null
        val removed = current[index]
        update(current.filterIndexed { i, _ -> i != index })
        return removed
    }

    fun restore(index: Int, entry: NotebookEntry) {
        val current = _entries.value.toMutableList()
        // The index is clamped, so a restore still works after the list shrank: with size 2, index
        // 5 inserts at 2.
        current.add(index.coerceIn(0, current.size), entry)
        update(current)
    }

    fun updateComment(entry: NotebookEntry, comment: String) {
        val current = _entries.value
        // When equal duplicates exist, only the first match is edited.
        val idx = current.indexOfFirst { it === entry || it == entry }
        if (idx < 0) return
        val updated = current.toMutableList()
        updated[idx] = updated[idx].copy(comment = comment)
        update(updated)
    }

    /**
     * Обновляет tagsJson записи и её «плоские» теги (farmName/cowId/sampleType),
     * разобранные из него.
     */
    fun updateTags(entry: NotebookEntry, newTagsJson: String?) {
        val current = _entries.value
        val idx = current.indexOfFirst { it === entry || it == entry }
        if (idx < 0) return
        // A null or empty string, or invalid JSON, clears all three flat tags while tagsJson still
        // stores the raw string. optString gives "" for missing keys, and takeIf turns that into
        // null, so {"cowId":"12"} yields (null, "12", null).
        val parsed = if (!newTagsJson.isNullOrEmpty()) try {
            val obj = org.json.JSONObject(newTagsJson)
            Triple(
                obj.optString("farmName").takeIf { it.isNotEmpty() },
                obj.optString("cowId").takeIf { it.isNotEmpty() },
                obj.optString("sampleType").takeIf { it.isNotEmpty() }
            )
        } catch (_: Exception) {
            Triple(null, null, null)
        } else Triple(null, null, null)
        val updated = current.toMutableList()
        updated[idx] = entry.copy(
            tagsJson = newTagsJson,
            farmName = parsed.first,
            cowId = parsed.second,
            sampleType = parsed.third
        )
        update(updated)
    }

    /**
     * State changes first, then the list is saved synchronously. Each call then queues its own
     * database sync.
     */
    private fun update(newList: List<NotebookEntry>) {
        _entries.value = newList
        saveNotebookEntries(newList)
        // Each launch captures its own list, so after fast edits the syncs run in order and the
        // last one matches the latest state.
        viewModelScope.launch {
            syncLock.withLock { syncNotebookToDatabaseUseCase(newList) }
        }
    }
}
