/*
 * Binds one entry to the copy callback as a plain no-argument () -> Unit handler.
 */
package com.example.clever_2.ui

import com.example.clever_2.core.model.NotebookEntry

internal class CopyEntryAction(
    private val onCopyEntry: (NotebookEntry) -> Unit,
    private val entry: NotebookEntry
) : () -> Unit {
    override fun invoke() {
        onCopyEntry(entry)
    }
}
