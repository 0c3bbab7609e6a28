/*
 * Turns a list index into a key by passing the index and its entry to the supplied function.
 */
package com.example.clever_2.ui

import com.example.clever_2.core.model.NotebookEntry

// Ключ для записи
class NotebookEntryKey(
    private val listEntries: List<NotebookEntry>,
    private val keyEntries: (Int, NotebookEntry) -> Any
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws before keyEntries is called.
        return keyEntries(index, listEntries[index])
    }
}
