/*
 * Maps an index to null, though reading items[index] still throws when the index is out of range.
 */
package com.example.clever_2

class IndexedTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
