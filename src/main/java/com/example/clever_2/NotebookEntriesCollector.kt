/*
 * Each emitted list of notebook entries replaces only the notebookEntries field of the activity's
 * UI state, and update keeps every other field as it was.
 */
package com.example.clever_2

import com.example.clever_2.core.model.NotebookEntry

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NotebookEntriesCollector(
    private val activity: MainActivity
) : FlowCollector<List<NotebookEntry>> {
    override suspend fun emit(value: List<NotebookEntry>) {
        activity.uiState.update {
            it.copy(notebookEntries = value)
        }
    }
}
