/*
 * Turns an (index, item) key function into one that takes only an index.
 */
package com.example.clever_2

class IndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
