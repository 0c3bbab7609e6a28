/*
 * Turns a key function over index and item into an index-only lookup that fetches the item from
 * items.
 */
package com.example.clever_2.ui

import com.example.clever_2.Measurement

private class IndexedItemKey(
    private val key: (index: Int, item: Measurement) -> Any,
    private val items: List<Measurement>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
