/*
 * Shows an analytics screen for milk measurements, with charts and controls. Chips choose metrics
 * and a period, a mode toggle and spinner choose whether data is plotted over time or grouped by a
 * tag, and a bottom sheet with per-field value dialogs builds tag filters. Every user choice is
 * forwarded to AnalyticsViewModel. Screen state comes back through collectors that run only while
 * the activity is at least STARTED and are handed the views they work on. Chart data arrives as a
 * CustomScatterData value and is drawn either as one line per metric or as one bar per category,
 * with the other charts hidden. The export button asks the view model for a CSV in the cache
 * directory, and shareFile passes a file to other apps through a FileProvider.
 */
package com.example.clever_2

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.clever_2.core.model.analytics.AnalyticsAxis
import com.example.clever_2.core.model.analytics.AnalyticsFilter
import com.example.clever_2.core.model.analytics.CustomScatterData
import com.example.clever_2.core.model.analytics.FilterField
import com.example.clever_2.core.model.analytics.FilterGroup
import com.example.clever_2.core.model.analytics.Metric
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AnalyticsActivity : Hilt_AnalyticsActivity() {

    /**
     * Created on first access. ViewModelProvider keeps one instance per activity scope, so the
     * selections it holds outlive a configuration change while this activity object and its views
     * are rebuilt.
     */
    internal val viewModel: AnalyticsViewModel by lazy {
        ViewModelProvider(this).get(AnalyticsViewModel::class.java)
    }

    /**
     * Bound in onCreate before setupChart runs. The three charts share one place on screen, and
     * each render makes at most one of them visible.
     */
    internal lateinit var lineChart: LineChart
    internal lateinit var barChart: BarChart
    internal lateinit var scatterChart: ScatterChart
    internal lateinit var textSummary: TextView
    /**
     * While true, spinner selections are not forwarded to the view model, so a selection set from
     * code does not come back as a new axis choice.
     */
    internal var isUpdatingSpinners = false
    /**
     * Set while a field's values are loading, so a second chip tap in that window does not start a
     * second load or open a second dialog.
     */
    private var isFilterDialogLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarAnalytics)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Аналитика"
        toolbar.setNavigationOnClickListener { finish() }

        val btnExport = findViewById<ImageButton>(R.id.btnExport)
        btnExport.setOnClickListener {
            // The CSV is requested for the app's cache directory.
            viewModel.exportToCsv(cacheDir)
        }

        lifecycleScope.launch {
            // The collection is cancelled when the activity stops and started again on each start,
            // so the button is never updated while the screen is not visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launchExportStateCollection(this, btnExport)
            }
        }

        val chipGroupMetrics = findViewById<ChipGroup>(R.id.chipGroupMetrics)
        val chipGroupPeriods = findViewById<ChipGroup>(R.id.chipGroupPeriods)
        // Chip IDs come from View.generateViewId and may differ after recreation. Turning off
        // state saving keeps the groups from restoring a checked state onto the wrong chips.
        chipGroupMetrics.isSaveEnabled = false
        chipGroupPeriods.isSaveEnabled = false

        // All four views must be bound before setupChart, which touches every chart, and before
        // any render or empty state.
        lineChart = findViewById(R.id.lineChart)
        barChart = findViewById(R.id.barChart)
        scatterChart = findViewById(R.id.scatterChart)
        textSummary = findViewById(R.id.textSummary)
        setupChart()

        // Создаём чипы для метрик
        val allMetrics = Metric.entries
        // Creates one checkable chip per Metric entry, in enum order. Each chip carries a dot in
        // the same color its chart series uses.
        allMetrics.forEach { metric ->
            val chip = Chip(this)
            chip.text = metric.displayName
            chip.isCheckable = true
            chip.id = View.generateViewId()
            chip.chipIcon = createColorDotDrawable(metric.toColor())
            chip.isChipIconVisible = true
            // A click the view model refuses (the last metric) leaves the chip as it was.
            chip.setOnClickListener { viewModel.toggleMetric(metric); chip.isChecked = metric in viewModel.selectedMetrics.value }
            chipGroupMetrics.addView(chip)
        }

        AnalyticsViewModel.DateRange.entries.forEach { range ->
            val chip = Chip(this)
            chip.text = range.displayName
            chip.isCheckable = true
            chip.id = View.generateViewId()
            // Clicking a checked chip would uncheck it, so the click forces it back to checked. A
            // period can be switched from here but never cleared.
            chip.setOnClickListener { viewModel.selectDateRange(range); chip.isChecked = true }
            chipGroupPeriods.addView(chip)
        }

        // Кнопки и спиннеры
        val chipGroupFilters = findViewById<ChipGroup>(R.id.chipGroupFilters)
        val toggleChartMode = findViewById<MaterialButtonToggleGroup>(R.id.toggleChartMode)
        val layoutGroupBy = findViewById<TextInputLayout>(R.id.layoutGroupBy)
        val spinnerGroupBy = findViewById<Spinner>(R.id.spinnerGroupBy)

        // Список доступных тегов для группировки
        val tagAxes = listOf(
            AnalyticsAxis.TagAxis("farmName", "Ферма"),
            AnalyticsAxis.TagAxis("cowId", "Корова"),
            AnalyticsAxis.TagAxis("sampleType", "Тип пробы"),
            AnalyticsAxis.TagAxis("milkingTime", "Время дойки"),
            AnalyticsAxis.TagAxis("lactationStage", "Стадия лактации"),
            AnalyticsAxis.TagAxis("feedType", "Тип рациона")
        )

        // Адаптер спиннера
        val spinnerAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            tagAxes.map { it.displayName }
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Spinner positions equal indices into tagAxes because the adapter is built from that list
        // in the same order. Both listeners below rely on this.
        spinnerGroupBy.adapter = spinnerAdapter

        // Начальное значение: ось времени; a recreated screen keeps the axis its view model holds
        if (savedInstanceState == null) viewModel.selectXAxis(AnalyticsAxis.TimestampAxis)

        // Обработчик переключения режимов графика
        toggleChartMode.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                // Only the checked event is handled, so when single selection unchecks the
                // previous button, that does not cause a second axis change.
                when (checkedId) {
                    R.id.btnModeTimeline -> {
                        layoutGroupBy.visibility = View.GONE
                        viewModel.selectXAxis(AnalyticsAxis.TimestampAxis)
                    }
                    R.id.btnModeComparison -> {
                        layoutGroupBy.visibility = View.VISIBLE
                        val currentSelected = spinnerGroupBy.selectedItemPosition
                        // Comparison mode reuses the spinner's current position. getOrNull falls
                        // back to the first tag when nothing is selected: position -1 gives the
                        // farmName axis.
                        val selectedAxis = tagAxes.getOrNull(currentSelected) ?: tagAxes.first()
                        viewModel.selectXAxis(selectedAxis)
                    }
                }
            }
        }

        // Обработчик выбора тега из спиннера
        spinnerGroupBy.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selections made while timeline mode is checked are ignored, including the one
                // the spinner reports on its first layout. The tag is picked up instead when
                // comparison mode is entered.
                if (!isUpdatingSpinners && toggleChartMode.checkedButtonId == R.id.btnModeComparison) {
                    val selectedAxis = tagAxes.getOrNull(position)
                    selectedAxis?.let { viewModel.selectXAxis(it) }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Подписка на состояние экрана: фильтры, метрики, период, ось и данные графика
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Runs again on every start and stops on stop. It receives the same tagAxes list
                // and view instances that the listeners above use.
                launchCollectors(
                    this, chipGroupFilters, allMetrics, chipGroupMetrics, toggleChartMode,
                    layoutGroupBy, tagAxes, spinnerGroupBy, chipGroupPeriods
                )
            }
        }
    }

    /**
     * Builds a new sheet on each call. Quick filters are always shown, and the rest are grouped
     * under a collapsible section. Every chip closes the sheet before opening its field's values
     * dialog, so the sheet and the dialog are never on screen together.
     */
    internal fun showFiltersBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_filters, null)
        dialog.setContentView(sheetView)

        val chipGroupQuick = sheetView.findViewById<ChipGroup>(R.id.chipGroupQuick)
        val tvToggle = sheetView.findViewById<TextView>(R.id.tvMoreFiltersToggle)
        val rareFiltersContainer = sheetView.findViewById<LinearLayout>(R.id.rareFiltersContainer)

        // Заполняем горячие фильтры (всегда видны)
        FilterField.QUICK.forEach { field ->
            val chip = Chip(this).apply {
                text = field.label
                isCheckable = false
                setOnClickListener {
                    dialog.dismiss()
                    showFilterValuesDialog(field)
                }
            }
            chipGroupQuick.addView(chip)
        }

        // Обработчик спойлера
        var isExpanded = false
        tvToggle.setOnClickListener {
            isExpanded = !isExpanded
            if (isExpanded) {
                tvToggle.text = "Скрыть фильтры ▴"
                rareFiltersContainer.visibility = View.VISIBLE
            } else {
                tvToggle.text = "Ещё фильтры ▸"
                rareFiltersContainer.visibility = View.GONE
            }
        }

        // Заполняем скрытые фильтры по группам
        FilterGroup.entries.forEach { group ->
            val groupFields = FilterField.byGroup(group)
            // A group with no fields gets neither a title nor a chip group.
            if (groupFields.isNotEmpty()) {
                // Заголовок группы
                val tvGroupTitle = TextView(this).apply {
                    text = "${group.icon} ${group.label}"
                    textSize = 16f
                    // These padding values are raw pixels, not dp.
                    setPadding(0, 16, 0, 8)
                }
                rareFiltersContainer.addView(tvGroupTitle)

                val groupChips = ChipGroup(this).apply { isSingleLine = false }
                groupFields.forEach { field ->
                    val chip = Chip(this).apply {
                        text = field.label
                        isCheckable = false
                        setOnClickListener {
                            dialog.dismiss()
                            showFilterValuesDialog(field)
                        }
                    }
                    groupChips.addView(chip)
                }
                rareFiltersContainer.addView(groupChips)
            }
        }

        dialog.show()
    }

    // 🔹 Диалог выбора значений для фильтра
    private fun showFilterValuesDialog(field: FilterField) {
        // Drops taps while a previous load is still in flight. The flag is cleared in the finally
        // block below.
        if (isFilterDialogLoading) return
        isFilterDialogLoading = true

        lifecycleScope.launch {
            try {
                // Загружаем список уникальных значений
                val valuesResult = viewModel.getUniqueTagValues(field.key).first()

                if (valuesResult.isFailure) {
                    AlertDialog.Builder(this@AnalyticsActivity)
                        .setTitle("Ошибка")
                        .setMessage("Не удалось загрузить значения фильтра")
                        .setPositiveButton("ОК", null)
                        .show()
                    // return@launch still runs the finally block, so the loading flag is also
                    // cleared on the error and empty paths.
                    return@launch
                }

                val values = valuesResult.getOrThrow()

                // Если значений нет — показываем подсказку
                if (values.isEmpty()) {
                    AlertDialog.Builder(this@AnalyticsActivity)
                        .setTitle("Нет данных")
                        .setMessage("Для данного фильтра нет сохраненных значений")
                        .setPositiveButton("ОК", null)
                        .show()
                    return@launch
                }

                // Находим текущий активный фильтр, если он уже есть
                val currentFilter = viewModel.activeFilters.value.find { it.tagKey == field.key }
                val selectedIndices = mutableSetOf<Int>()
                val valuesArray = values.toTypedArray()
                // Fills checkedItems and selectedIndices together. For values [A, B, C] and a
                // current filter {B}, checkedItems is [false, true, false] and selectedIndices is
                // {1}. If the user then checks C, the set becomes {1, 2} and Apply sends {B, C}.
                val checkedItems = BooleanArray(valuesArray.size) { i ->
                    val isChecked = currentFilter?.selectedValues?.contains(valuesArray[i]) ?: false
                    if (isChecked) selectedIndices.add(i)
                    isChecked
                }

                AlertDialog.Builder(this@AnalyticsActivity)
                    .setTitle(field.label)
                    .setMultiChoiceItems(valuesArray, checkedItems) { _, index, isChecked ->
                        if (isChecked) selectedIndices.add(index) else selectedIndices.remove(index)
                    }
                    .setPositiveButton("Применить") { _, _ ->
                        val selected = selectedIndices.map { valuesArray[it] }.toSet()
                        // An empty selection removes the filter entirely. For example, unchecking
                        // the only checked value and pressing Apply drops the filter rather than
                        // storing an empty set.
                        if (selected.isEmpty()) {
                            viewModel.removeFilter(field.key)
                        } else if (currentFilter != null) {
                            viewModel.updateFilter(field.key, selected)
                        } else {
                            viewModel.addFilter(AnalyticsFilter(field.key, field.label, selected))
                        }
                    }
                    .setNegativeButton("Отмена", null)
                    .show()

            } finally {
                // show() does not block, so the flag clears as soon as the dialog appears, not
                // when it is closed.
                isFilterDialogLoading = false
            }
        }
    }

    /**
     * Hides every chart and puts the title and message into the summary. When both actionTitle and
     * action are given, the whole summary becomes a button that runs the action.
     */
    private fun showEmptyState(title: String, message: String, actionTitle: String?, action: (() -> Unit)?) {
        lineChart.visibility = View.GONE
        scatterChart.visibility = View.GONE
        barChart.visibility = View.GONE
        textSummary.text = "$title\n$message"
        if (actionTitle != null && action != null) {
            textSummary.append("\n\n[$actionTitle]")
            textSummary.setOnClickListener { action() }
            textSummary.isClickable = true
        } else {
            // Removing the listener keeps an action from an earlier empty state from firing on a
            // summary that no longer offers it.
            textSummary.setOnClickListener(null)
            textSummary.isClickable = false
        }
    }

    /**
     * Leaves all charts hidden until a render chooses one. The line and scatter charts share one
     * configuration, and the bar chart is set up separately below.
     */
    private fun setupChart() {
        lineChart.visibility = View.GONE
        barChart.visibility = View.GONE
        scatterChart.visibility = View.GONE

        listOf(lineChart, scatterChart).forEach { chart ->
            chart.description.isEnabled = false
            chart.setTouchEnabled(true)
            chart.isDragEnabled = true
            chart.setScaleEnabled(true)
            chart.setPinchZoom(true)
            chart.extraTopOffset = 16f
            chart.extraBottomOffset = 8f

            // ✅ Настройка легенды
            val legend = chart.legend
            legend.isEnabled = true
            legend.setDrawInside(false)
            legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
            legend.orientation = Legend.LegendOrientation.HORIZONTAL
            legend.form = Legend.LegendForm.CIRCLE // 🔹 Круглые маркеры
            legend.formSize = 12f
            legend.textSize = 13f
            legend.textColor = Color.parseColor("#1A1C1E")
            legend.xEntrySpace = 16f
            legend.yEntrySpace = 8f
            legend.isWordWrapEnabled = true // Чтобы легенда переносилась на новую строку при нехватке места

            val xAxis = chart.xAxis
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.setDrawLabels(true)
            chart.axisLeft.setDrawLabels(true)
            chart.axisRight.isEnabled = false
        }

        val xAxis = lineChart.xAxis
        xAxis.valueFormatter = SetupChartDateFormatter()
        // 24 × 60 × 60 × 1000 = 86,400,000, the number of milliseconds in a day. X values on the
        // line chart are treated as milliseconds, with at most one label step per day.
        xAxis.granularity = 24f * 60f * 60f * 1000f

        barChart.description.isEnabled = false
        barChart.setTouchEnabled(true)
        barChart.isDragEnabled = true
        barChart.setScaleEnabled(true)
        // With pinch zoom off, the bar chart's x and y axes scale independently.
        barChart.setPinchZoom(false)
        barChart.extraTopOffset = 16f
        barChart.extraBottomOffset = 8f

        val barLegend = barChart.legend
        barLegend.isEnabled = true
        barLegend.setDrawInside(false)
        barLegend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        barLegend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        barLegend.orientation = Legend.LegendOrientation.HORIZONTAL
        barLegend.form = Legend.LegendForm.CIRCLE // 🔹 Круги для бар-чарта
        barLegend.formSize = 12f
        barLegend.textSize = 13f
        barLegend.textColor = Color.parseColor("#1A1C1E")
        barLegend.xEntrySpace = 16f
        barLegend.yEntrySpace = 8f
        barLegend.isWordWrapEnabled = true

        barChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        // A step of 1 matches the bar indices, so each bar gets exactly one label from the index
        // formatter set in renderBarChart.
        barChart.xAxis.granularity = 1f
        barChart.axisLeft.setDrawLabels(true)
        barChart.axisRight.isEnabled = false
    }
    /**
     * The when has no else branch, so a new CustomScatterData subtype must be given its own
     * renderer here.
     */
    internal fun updateCustomChart(data: CustomScatterData) {
        when (data) {
            is CustomScatterData.MultiSeriesScatter -> renderMultiSeriesScatter(data)
            is CustomScatterData.CategoricalBar -> renderBarChart(data)
        }
    }

    /**
     * Draws on the line chart, not the scatter chart: one linked line per metric series, with x
     * and y taken from each point.
     */
    private fun renderMultiSeriesScatter(data: CustomScatterData.MultiSeriesScatter) {
        lineChart.visibility = View.VISIBLE
        barChart.visibility = View.GONE
        scatterChart.visibility = View.GONE

        // Counts every point, including those dropped below for missing coordinates. Series with 3
        // and 0 points give 3. Only an all-empty input reaches the empty state, which hides the
        // line chart again.
        val totalPoints = data.series.sumOf { it.points.size }
        if (totalPoints == 0) {
            lineChart.clear()
            showEmptyState(
                "Нет данных для графика",
                "Проверьте выбранный период и фильтры",
                "Сбросить фильтры"
            ) { viewModel.clearFilters() }
            return
        }

        // Линия на каждую метрику; точки без координат пропускаются
        val lineDataSets = data.series.mapNotNull { series ->
            val entries = series.points.mapNotNull { point ->
                val x = point.x
                val y = point.y
                // A point missing either coordinate is skipped rather than plotted at zero.
                if (x == null || y == null) null
                else Entry(x.toFloat(), y.toFloat())
            }

            // A series whose points all lack coordinates produces no data set, so it gets no line
            // and no legend entry.
            if (entries.isEmpty()) {
                null
            } else {
                LineDataSet(entries, series.metric.displayName).apply {
                    color = series.metric.toColor() // Цвет соединительной линии
                    setCircleColor(series.metric.toColor()) // Цвет кружков
                    lineWidth = 2f // Тонкая соединительная линия
                    circleRadius = 4f // Размер точек
                    setDrawValues(false)
                    mode = LineDataSet.Mode.LINEAR // Без кривизны
                }
            }
        }

        // If every series was dropped, the chart receives an empty LineData.
        val lineData = LineData(lineDataSets)
        lineChart.data = lineData
        // The date formatter is reassigned on every render, in the same form as in setupChart.
        lineChart.xAxis.valueFormatter = RenderScatterDateFormatter()
        lineChart.invalidate()

        // Clears any action left by an earlier empty state.
        textSummary.setOnClickListener(null)
        textSummary.isClickable = false

        // Lists every series that has points, even if all of them were dropped above. The count
        // shown is totalPoints, so skipped points are included in it.
        val metricsLabel = data.series
            .filter { it.points.isNotEmpty() }
            .joinToString(", ") { it.metric.displayName }
        textSummary.text = "Во времени • $metricsLabel ($totalPoints замеров)"
    }

    /**
     * Plots one bar per category for a single metric. An empty bar list shows the empty state,
     * which hides the bar chart again.
     */
    private fun renderBarChart(data: CustomScatterData.CategoricalBar) {
        lineChart.visibility = View.GONE
        scatterChart.visibility = View.GONE
        barChart.visibility = View.VISIBLE

        if (data.bars.isEmpty()) {
            barChart.clear()
            showEmptyState(
                "Нет категорий для группировки",
                "Попробуйте выбрать другой признак группировки",
                "Сбросить фильтры"
            ) { viewModel.clearFilters() }
            return
        }

        // Bars are placed at their list index. Categories (A, 3.5) and (B, 4.1) become entries at
        // x = 0 and x = 1.
        val barEntries = data.bars.mapIndexed { index, point ->
            BarEntry(index.toFloat(), point.value.toFloat())
        }

        val dataSet = BarDataSet(barEntries, data.metric.displayName).apply {
            color = data.metric.toColor()
        }

        val barData = BarData(dataSet)
        // Label i is the category of bar i, which holds only because entries use list indices as
        // x.
        barChart.xAxis.valueFormatter = IndexAxisValueFormatter(
            data.bars.map { it.category }
        )
        barChart.data = barData
        barChart.invalidate()

        textSummary.setOnClickListener(null)
        textSummary.isClickable = false
        textSummary.text = "Сравнение показателя: ${data.metric.displayName} • ${data.bars.size} групп"
    }

    private fun createColorDotDrawable(color: Int): Drawable {
        // 12 dp converted to pixels, truncated. A density of 2.0 gives a 24 px dot, and 1.5 gives
        // 18 px.
        val size = (12 * resources.displayMetrics.density).toInt()
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setSize(size, size)
        }
    }

    /**
     * Used for both chip dots and chart series, so a metric has the same color everywhere. The
     * when has no else branch, so a new Metric entry will not compile until it is given a color
     * here.
     */
    private fun Metric.toColor(): Int = when (this) {
        Metric.FAT -> Color.parseColor("#1967D2")
        Metric.PROTEIN -> Color.parseColor("#34A853")
        Metric.DENSITY -> Color.parseColor("#F9AB00")
        Metric.SOMO -> Color.parseColor("#9C27B0")
        Metric.WATER -> Color.parseColor("#00BCD4")
        Metric.LACTOSE -> Color.parseColor("#E91E63")
        Metric.SALTS -> Color.parseColor("#795548")
        Metric.FREEZING_POINT -> Color.parseColor("#3F51B5")
        Metric.TEMPERATURE -> Color.parseColor("#FF5722")
        Metric.SMO -> Color.parseColor("#009688")
        Metric.MILK_YIELD -> Color.parseColor("#2E7D32")
    }
    internal fun shareFile(file: File) {
        // The authority is built from the package name and must match the FileProvider declared
        // for this app. getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        val uri = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Отчёт Клевер")
            putExtra(Intent.EXTRA_TEXT, "Отчёт аналитики из приложения Клевер")
            // Lets the receiving app read the content URI for as long as it holds the intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser is always shown, so the user picks a target app each time.
        startActivity(Intent.createChooser(intent, "Отправить отчёт"))
    }
}
