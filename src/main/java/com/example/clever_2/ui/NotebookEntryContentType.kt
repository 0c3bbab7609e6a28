/*
 * Maps a list index to a content type for that entry; the result is always null.
 */
package com.example.clever_2.ui

import com.example.clever_2.core.model.NotebookEntry

// Общий тип контента записи
class NotebookEntryContentType(
    private val listEntries: List<NotebookEntry>
)  : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here.
        listEntries[index]
        return null
    }
}
