/*
 * Binds one entry to a shared nullable MutableState, so invoking it marks that entry for the
 * comment dialog.
 */
package com.example.clever_2.ui

import androidx.compose.runtime.MutableState
import com.example.clever_2.core.model.NotebookEntry

internal class OpenCommentDialogAction(
    private val entry: NotebookEntry,
    private val commentDialogEntry: MutableState<NotebookEntry?>
) : () -> Unit {
    override fun invoke() {
        // Compose readers of this state recompose after the write.
        commentDialogEntry.value = entry
    }
}
