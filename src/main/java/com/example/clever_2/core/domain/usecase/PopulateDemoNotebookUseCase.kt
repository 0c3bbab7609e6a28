/*
 * Merges demo entries into the notebook, keeping only those whose time, device id and raw data
 * match no stored entry and no earlier demo entry. The kept ones are placed before the stored
 * ones, then the list is saved and synced, and the number added is returned.
 */
package com.example.clever_2.core.domain.usecase

import javax.inject.Inject

/**
 * Наполнение дневника демо-записями.
 * Загружает текущие записи, добавляет демо, не дублируя существующие,
 * сохраняет и синхронизирует с БД.
 *
 * @return количество добавленных демо-записей
 */
class PopulateDemoNotebookUseCase @Inject constructor(
    private val getDemoNotebookEntries: GetDemoNotebookEntriesUseCase,
    private val loadNotebookEntries: LoadNotebookEntriesUseCase,
    private val saveNotebookEntries: SaveNotebookEntriesUseCase,
    private val syncNotebookToDatabase: SyncNotebookToDatabaseUseCase
) {
    suspend operator fun invoke(): Int {
        val demoEntries = getDemoNotebookEntries()
        val existingEntries = loadNotebookEntries()
        val existingKeys = existingEntries.map { Triple(it.time, it.deviceId, it.rawData) }.toMutableSet()
        val newDemoEntries = demoEntries.filter { entry ->
            val key = Triple(entry.time, entry.deviceId, entry.rawData)
            // add returns false for a key already in the set, so it both tests and records each
            // key.
            existingKeys.add(key)
        }
        if (newDemoEntries.isEmpty()) return 0
        val updatedEntries = newDemoEntries + existingEntries
        saveNotebookEntries(updatedEntries)
        syncNotebookToDatabase(updatedEntries)
        return newDemoEntries.size
    }
}
