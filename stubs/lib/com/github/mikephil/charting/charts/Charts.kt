/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: chart
 * Views that can be inflated from a layout, keep the data they are given and draw it plainly
 * (lines with points, or bars, x labels from the axis formatter, a legend line on top).
 */
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    var extraTopOffset = 0f
    var extraBottomOffset = 0f
    private var touchEnabled = true
    var data: T? = null
        set(value) { field = value; invalidate() }

    /**
     * The flag is only stored: this view does not override onTouchEvent, so it never highlights or
     * drags, unlike MPAndroidChart charts.
     */
    fun setTouchEnabled(value: Boolean) { touchEnabled = value }

    fun clear() { data = null }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Draws no axis lines, grid, description or value labels, all of which MPAndroidChart draws by
     * default.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = data ?: return
        val points = d.dataSets.flatMap { it.entries }
        if (points.isEmpty()) return
        val top = extraTopOffset + (if (legend.isEnabled) legend.textSize * 2 else 0f)
        val bottom = height - extraBottomOffset - legend.textSize * 2
        val minX = points.minOf { it.x }; val maxX = points.maxOf { it.x }
        val minY = minOf(0f, points.minOf { it.y }); val maxY = points.maxOf { it.y }
        fun px(x: Float) = if (maxX == minX) width / 2f else 16f + (x - minX) / (maxX - minX) * (width - 32f)
        fun py(y: Float) = if (maxY == minY) (top + bottom) / 2 else bottom - (y - minY) / (maxY - minY) * (bottom - top)
        paint.textSize = legend.textSize
        d.dataSets.forEachIndexed { i, set ->
            paint.color = set.color
            if (legend.isEnabled) canvas.drawText(set.label, 16f + i * width / d.dataSets.size, legend.textSize * 1.5f, paint)
            if (d is BarData) {
                set.entries.forEach { canvas.drawRect(px(it.x) - 12f, py(it.y), px(it.x) + 12f, py(0f), paint) }
            } else {
                set.entries.zipWithNext { a, b -> canvas.drawLine(px(a.x), py(a.y), px(b.x), py(b.y), paint) }
                paint.color = (set as? LineDataSet)?.circleFill ?: set.color
                set.entries.forEach { canvas.drawCircle(px(it.x), py(it.y), (set as? LineDataSet)?.circleRadius ?: 4f, paint) }
            }
        }
        paint.color = legend.textColor
        if (xAxis.labelsShown) points.map { it.x }.distinct().forEach { x ->
            val label = xAxis.valueFormatter?.getFormattedValue(x) ?: x.toString()
            canvas.drawText(label, px(x), height - extraBottomOffset, paint)
        }
    }
}

abstract class BarLineChartBase<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : Chart<T>(context, attrs) {
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var isDragEnabled = true
    private var scaleEnabled = true
    private var pinchZoom = false

    /**
     * Scale and pinch-zoom flags are stored but never read, so this stub never zooms, unlike the
     * library chart.
     */
    fun setScaleEnabled(value: Boolean) { scaleEnabled = value }
    fun setPinchZoom(value: Boolean) { pinchZoom = value }
}

class LineChart(context: Context, attrs: AttributeSet?) : BarLineChartBase<LineData>(context, attrs)

class BarChart(context: Context, attrs: AttributeSet?) : BarLineChartBase<BarData>(context, attrs)

/** Scatter data never reaches this chart in the app, so it takes line data sets as points. */
class ScatterChart(context: Context, attrs: AttributeSet?) : BarLineChartBase<LineData>(context, attrs)
