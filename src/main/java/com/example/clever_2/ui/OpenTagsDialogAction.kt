/*
 * Binds one entry to a shared nullable MutableState; invoking it stores that entry for the tags
 * dialog.
 */
package com.example.clever_2.ui

import androidx.compose.runtime.MutableState
import com.example.clever_2.core.model.NotebookEntry

internal class OpenTagsDialogAction(
    private val entry: NotebookEntry,
    private val tagsDialogEntry: MutableState<NotebookEntry?>
) : () -> Unit {
    override fun invoke() {
        tagsDialogEntry.value = entry
    }
}
