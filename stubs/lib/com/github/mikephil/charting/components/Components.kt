/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: the
 * chart parts the analytics screen sets, kept as plain values that the charts draw with.
 */
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

abstract class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase()

class Legend : ComponentBase() {
    /**
     * Each enum has a single constant, where MPAndroidChart also offers LEFT, RIGHT, VERTICAL and
     * more. The charts here draw with only isEnabled, textSize and textColor.
     */
    enum class LegendHorizontalAlignment { CENTER }
    enum class LegendVerticalAlignment { TOP }
    enum class LegendOrientation { HORIZONTAL }
    enum class LegendForm { CIRCLE }

    var horizontalAlignment = LegendHorizontalAlignment.CENTER
    var verticalAlignment = LegendVerticalAlignment.TOP
    var orientation = LegendOrientation.HORIZONTAL
    var form = LegendForm.CIRCLE
    var formSize = 8f
    var textSize = 10f
    var textColor = 0xFF000000.toInt()
    var xEntrySpace = 6f
    var yEntrySpace = 0f
    var isWordWrapEnabled = false
    private var drawInside = false

    fun setDrawInside(value: Boolean) { drawInside = value }
}

abstract class AxisBase : ComponentBase() {
    var valueFormatter: ValueFormatter? = null
    var granularity = 1f
    var labelsShown = true; private set

    fun setDrawLabels(value: Boolean) { labelsShown = value }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { BOTTOM }

    var position = XAxisPosition.BOTTOM
}

class YAxis : AxisBase()
