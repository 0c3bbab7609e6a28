/*
 * Maps a list index to a content type, giving null for every index in range.
 */
package com.example.clever_2.ui

import com.example.clever_2.Measurement

private class IndexedItemContentType(
    private val items: List<Measurement>
) : (Int) -> Any? {
    // Items have no content type
    override fun invoke(index: Int): Any? {
        // An index outside items throws here before null is returned.
        items[index]
        return null
    }
}
