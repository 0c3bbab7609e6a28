/*
 * Turns the entry list into one JSON array string through SerializeNotebookEntriesUseCase and
 * passes that string to the repository's writeJson in a single call.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.NotebookEntry
import com.example.clever_2.core.model.repository.NotebookEntriesRepository
import javax.inject.Inject

class SaveNotebookEntriesUseCase @Inject constructor(
    private val repository: NotebookEntriesRepository,
    private val serializeNotebookEntries: SerializeNotebookEntriesUseCase
) {
    operator fun invoke(entries: List<NotebookEntry>) {
        repository.writeJson(serializeNotebookEntries(entries))
    }
}
