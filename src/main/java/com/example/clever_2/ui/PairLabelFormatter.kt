/*
 * Formats a pair as "first: second", so ("a", "b") gives "a: b".
 */
package com.example.clever_2.ui

private object PairLabelFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>): CharSequence = "${it.first}: ${it.second}"
}
