/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
 */
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}

/** Labels x = 0, 1, 2 … with the given values in order. */
class IndexAxisValueFormatter(values: Collection<String>) : ValueFormatter() {
    private val labels = values.toList()

    override fun getFormattedValue(value: Float): String = labels.getOrNull(Math.round(value)) ?: ""
}
