/*
 * Returns the notebook entries, parsing the stored JSON when it exists; otherwise any legacy text
 * is migrated into entries, which are saved, and then the legacy text is cleared before the
 * migrated list is returned. When neither source has data, the result is an empty list.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.NotebookEntry
import com.example.clever_2.core.model.repository.NotebookEntriesRepository
import javax.inject.Inject

/**
 * Загрузка записей дневника из хранилища.
 * При отсутствии JSON — чтение старого формата блокнота и миграция.
 */
class LoadNotebookEntriesUseCase @Inject constructor(
    private val repository: NotebookEntriesRepository,
    private val parseNotebookEntries: ParseNotebookEntriesUseCase,
    private val migrateOldNotebookText: MigrateOldNotebookTextUseCase,
    private val saveNotebookEntries: SaveNotebookEntriesUseCase
) {
    operator fun invoke(): List<NotebookEntry> {
        val json = repository.readJson()
        // Any non-null JSON, even an empty string, takes precedence, and the legacy text is then
        // never read.
        if (json != null) {
            return parseNotebookEntries(json)
        }
        val oldText = repository.readLegacyText()
        if (!oldText.isNullOrEmpty()) {
            val migrated = migrateOldNotebookText(oldText)
            saveNotebookEntries(migrated)
            repository.clearLegacyText()
            return migrated
        }
        return emptyList()
    }
}
