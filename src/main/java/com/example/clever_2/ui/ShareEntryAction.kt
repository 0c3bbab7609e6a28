/*
 * Binds one entry to the share callback as a plain no-argument () -> Unit handler.
 */
package com.example.clever_2.ui

import com.example.clever_2.core.model.NotebookEntry

internal class ShareEntryAction(
    private val onShareEntry: (NotebookEntry) -> Unit,
    private val entry: NotebookEntry
) : () -> Unit {
    override fun invoke() {
        onShareEntry(entry)
    }
}
