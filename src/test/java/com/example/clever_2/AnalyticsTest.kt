/*
 * Drives the analytics screen over real database rows. openAnalytics fills the notebook with its
 * 100 demo rows and keeps them in saved, then starts AnalyticsActivity from the intent the
 * notebook's button produced. Every expected value is computed from saved, mostly through inLast,
 * so openAnalytics must run first in each test. Each control click goes through click, which waits
 * with settle until the view model's scatter data has left Loading before any assertion runs.
 */
package com.example.clever_2

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import androidx.core.content.FileProvider
import com.example.clever_2.core.database.MeasurementEntity
import com.example.clever_2.core.model.analytics.Metric
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The analytics screen, opened from the notebook over the demo measurements the app saves. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : AppTestBase() {
    /**
     * Milliseconds in a day, 86,400,000. Because it is a Long, days * day stays a Long, so
     * inLast(30) subtracts 2,592,000,000 without Int overflow.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * Holds the rows as they stood once the demo fill completed. Rows added later, such as those
     * from generateTestData, are not in it.
     */
    private lateinit var saved: List<MeasurementEntity>

    /** Fills the notebook with its demo entries and opens analytics from the notebook's button. */
    private fun openAnalytics(): AnalyticsActivity {
        returningUser()
        val main = launchMain().get()
        Ui.click("Блокнот", exact = true)
        Ui.click("СОЗДАТЬ")
        // The demo rows are written asynchronously, so the database is polled up to 100 times, 50
        // ms apart; the assertion after the loop fails the test if the count never reaches 100.
        for (i in 0 until 100) {
            saved = runBlocking { main.db.measurementDao().getAllMeasurements().first() }
            if (saved.size == 100) break
            Thread.sleep(50); Ui.idle(100)
        }
        assertEquals(100, saved.size)
        Ui.click("Аналитика записей")
        // The button only starts an activity, so the test captures that intent and builds
        // AnalyticsActivity from it, with whatever extras it carries.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(AnalyticsActivity::class.java, intent).setup().get().also { settle(it) }
    }

    /** Waits until the screen shows loaded data. */
    private fun settle(activity: AnalyticsActivity) {
        Ui.idle()
        repeat(100) {
            // Any state other than Loading ends the wait. After 100 tries, about 2 s of sleeps, it
            // returns without failing and leaves the assertions to catch the problem.
            if (activity.viewModel.scatterData.value !is AnalyticsViewModel.LoadState.Loading) { Ui.idle(); return }
            Thread.sleep(20); Ui.idle(100)
        }
    }

    /**
     * The cutoff is taken when inLast is called, and a row must be strictly newer than it; for
     * example, inLast(7) keeps rows newer than now minus 604,800,000 ms.
     */
    private fun inLast(days: Int) = saved.filter { it.timestamp > System.currentTimeMillis() - days * day }

    /**
     * The !! makes the test fail at this point if the chart holds no data.
     */
    private fun lines(activity: AnalyticsActivity) = activity.lineChart.data!!.dataSets

    private fun click(activity: AnalyticsActivity, text: String) { Ui.clickView(text); settle(activity) }

    @Test
    fun timelineDrawsOneLinePerSelectedMetricInTimeOrderAndNeverNone() {
        val activity = openAnalytics()
        assertEquals(View.VISIBLE, activity.lineChart.visibility)
        // On opening, fat is the only metric selected, so single() requires exactly one line.
        val fat = lines(activity).single()
        assertEquals("Жир", fat.label)
        // Points are expected in ascending time, with x as the raw timestamp and y as the fat
        // value, and both lists are compared in full and in order.
        val month = inLast(30).sortedBy { it.timestamp }
        assertEquals(month.map { it.timestamp.toFloat() }, fat.entries.map { it.x })
        assertEquals(month.map { it.fat!!.toFloat() }, fat.entries.map { it.y })
        assertTrue(Ui.has("Во времени • Жир (${month.size} замеров)"))

        click(activity, "Белок")
        assertEquals(listOf("Жир", "Белок"), lines(activity).map { it.label })
        assertEquals(month.map { it.protein!!.toFloat() }, lines(activity)[1].entries.map { it.y })
        // Unchecking fat leaves protein. Clicking protein, the last checked metric, must not empty
        // the selection, and the chip states below show the same thing.
        click(activity, "Жир")
        click(activity, "Белок")
        assertEquals(listOf("Белок"), lines(activity).map { it.label })
        val chips = activity.findViewById<ChipGroup>(R.id.chipGroupMetrics)
        assertEquals(listOf("Белок"), (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.filter { it.isChecked }.map { it.text })

        // rows added under the same settings show without touching a control
        activity.viewModel.generateTestData()
        // The 50 new rows are expected to fall inside the 30-day window. inLast(30) still counts
        // only the old saved list, so the line should hold exactly 50 more points; eventually
        // polls because the rows arrive asynchronously.
        assertTrue(eventually { lines(activity).single().entries.size == inLast(30).size + 50 })
    }

    @Test
    fun comparisonBarsAverageOneMetricPerFarmSortedAndLabelled() {
        val activity = openAnalytics()
        // Protein is added first so that comparison starts from two selected metrics, which this
        // mode is expected to narrow to fat alone.
        click(activity, "Белок")
        click(activity, "Сравнение")
        assertEquals(View.VISIBLE, activity.barChart.visibility)
        assertEquals(setOf(Metric.FAT), activity.viewModel.selectedMetrics.value)
        // Each expected bar is one farm's mean fat over the last 30 days, highest first; for
        // example, farms averaging 3.4 and 3.9 give the bars 3.9 and then 3.4.
        val expected = inLast(30).groupBy { it.farmName!! }.mapValues { (_, rows) -> rows.map { it.fat!! }.average() }
            .toList().sortedByDescending { it.second }
        fun bars() = activity.barChart.data!!.dataSets.single()
        assertEquals("Жир", bars().label)
        assertEquals(expected.map { it.second.toFloat() }, bars().entries.map { it.y })
        // The x-axis formatter maps each bar's x back to its farm name, so the labels must follow
        // the same descending order.
        assertEquals(expected.map { it.first }, bars().entries.map { activity.barChart.xAxis.valueFormatter!!.getFormattedValue(it.x) })

        // In comparison, a metric chip replaces the metric instead of adding one: the single
        // dataset becomes protein, with one bar per farm, still sorted descending.
        click(activity, "Белок")
        assertEquals("Белок", bars().label)
        assertEquals(expected.size, bars().entries.size)
        val values = bars().entries.map { it.y }
        assertEquals(values.sortedDescending(), values)
        assertTrue(Ui.has("Сравнение показателя: Белок • ${expected.size} групп"))
    }

    @Test
    fun periodChipsFiltersAndTheEmptyStateReset() {
        val activity = openAnalytics()
        click(activity, "Неделя")
        assertEquals(inLast(7).size, lines(activity).single().entries.size)
        click(activity, "Квартал")
        // The quarter range is expected to cover every one of the 100 demo rows.
        assertEquals(100, lines(activity).single().entries.size)

        // A farm and a sample type that never meet in the week give no data.
        click(activity, "Неделя")
        val week = inLast(7)
        // Pairs every farm seen this week with every sample type seen this week and takes the
        // first pair that no row has; first throws, failing the test, if every pair occurs.
        val (farm, type) = week.map { it.farmName!! }.distinct().flatMap { f -> week.map { it.sampleType!! }.distinct().map { f to it } }
            .first { (f, t) -> week.none { it.farmName == f && it.sampleType == t } }
        // Opens the filter sheet, picks a field and a value, and applies. Only the final Apply
        // goes through click, so the data settles once.
        fun filter(field: String, value: String) {
            Ui.clickView("Фильтры (")
            Ui.clickView(field)
            assertTrue(Ui.shows("Применить"))
            Ui.clickView(value)
            click(activity, "Применить")
        }
        filter("Хозяйство", farm)
        assertTrue(Ui.has("Хозяйство: $farm"))
        // With one filter applied, the line keeps only this week's rows from that farm.
        assertEquals(week.count { it.farmName == farm }, lines(activity).single().entries.size)
        filter("Тип пробы", type)
        assertEquals(View.GONE, activity.lineChart.visibility)
        assertTrue(Ui.has("Нет данных для графика"))
        // When there is no data, tapping the summary text clears every filter and brings back the
        // whole week.
        activity.textSummary.performClick(); settle(activity)
        assertTrue(activity.viewModel.activeFilters.value.isEmpty())
        assertEquals(week.size, lines(activity).single().entries.size)

        filter("Хозяйство", farm)
        val chips = activity.findViewById<ChipGroup>(R.id.chipGroupFilters)
        (chips.getChildAt(1) as Chip).performCloseIconClick(); settle(activity)
        assertTrue(activity.viewModel.activeFilters.value.isEmpty())
        assertEquals("Фильтры (0)", (chips.getChildAt(0) as Chip).text)
    }

    @Test
    fun exportWritesTheRangeToCsvAndSharesIt() {
        val activity = openAnalytics()
        val button = activity.findViewById<ImageButton>(R.id.btnExport)
        button.performClick()
        var shared: Intent? = null
        // The export finishes asynchronously, so the started activities are polled, up to 100
        // times, until the share chooser appears.
        for (i in 0 until 100) {
            shared = shadowOf(activity).nextStartedActivity
            if (shared?.action == Intent.ACTION_CHOOSER) break
            Thread.sleep(20); Ui.idle(100)
        }
        assertTrue(button.isEnabled)
        val send = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        // Exactly one export file is expected in the cache dir, and the share must carry the URI
        // that the app's FileProvider authority gives for it.
        val file = activity.cacheDir.listFiles { f -> f.name.startsWith("klever_analytics_") }!!.single()
        assertEquals(FileProvider.getUriForFile(activity, "com.example.clever_2.fileprovider", file),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val lines = file.readText().trim().lines()
        // The header starts with a byte order mark and separates columns with semicolons. There is
        // one data line per row from the default 30 days.
        assertTrue(lines[0].startsWith("\uFEFFДата и время;Устройство;Жир %"))
        assertEquals(inLast(30).size, lines.size - 1)
    }
}
