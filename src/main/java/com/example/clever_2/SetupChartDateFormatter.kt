/*
 * Labels chart axis values, taken as millisecond timestamps, with the day and abbreviated month in
 * the default locale.
 */
package com.example.clever_2

import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SetupChartDateFormatter : ValueFormatter() {
    private val format = SimpleDateFormat("dd MMM", Locale.getDefault())
    override fun getFormattedValue(value: Float): String =
        format.format(Date(value.toLong()))
}
