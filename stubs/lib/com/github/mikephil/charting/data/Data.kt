/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: entries,
 * data sets and chart data that keep what they are given for the charts to draw.
 */
package com.github.mikephil.charting.data

open class Entry(val x: Float, val y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

abstract class DataSet<T : Entry>(val entries: List<T>, val label: String) {
    var color = 0xFF1967D2.toInt()
}

class LineDataSet(entries: List<Entry>, label: String) : DataSet<Entry>(entries, label) {
    enum class Mode { LINEAR }

    var lineWidth = 1f
    var circleRadius = 4f
    var mode = Mode.LINEAR
    var circleFill = color; private set
    var valuesShown = true; private set

    fun setCircleColor(value: Int) { circleFill = value }
    fun setDrawValues(value: Boolean) { valuesShown = value }
}

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet<BarEntry>(entries, label)

abstract class ChartData<T : DataSet<*>>(val dataSets: List<T>)

class LineData(dataSets: List<LineDataSet>) : ChartData<LineDataSet>(dataSets)

class BarData(vararg dataSets: BarDataSet) : ChartData<BarDataSet>(dataSets.toList())
