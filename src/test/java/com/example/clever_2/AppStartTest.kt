/*
 * Starts the app with its dependency graph. One test checks that activities receive their injected
 * members and that every view model can be obtained; the other checks that the calculated-metrics
 * view model summarises rows inserted straight into the database. Frames are paused before each
 * test, and the database is reset after it so inserted rows do not carry over into other tests.
 */
package com.example.clever_2

import androidx.lifecycle.ViewModelProvider
import com.example.clever_2.core.database.AppDatabase
import com.example.clever_2.core.database.MeasurementEntity
import com.example.clever_2.core.domain.usecase.GetMetricTrendUseCase
import com.example.clever_2.core.resetAppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before fun frames() = Ui.pauseFrames()
    @After fun tearDown() = resetAppDatabase()

    @Test
    fun hiltGraphInjectsActivitiesAndGivesEveryViewModel() {
        assertTrue(RuntimeEnvironment.getApplication() is KleverApplication)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The test expects the settings repository to report 5591 as the last global ID with no
        // setup of its own.
        assertTrue(settings.settingsRepository.getLastGlobalId().getDataOrNull() == "5591")
        val service = Robolectric.buildActivity(ServiceActivity::class.java).setup().get()
        val provider = ViewModelProvider(service)
        // All six view models must come from one provider on one activity; each class's simple
        // name serves as the failure message.
        listOf(MainViewModel::class.java, SessionViewModel::class.java, KnownDevicesViewModel::class.java,
            NotebookViewModel::class.java, AnalyticsViewModel::class.java, CalculatedMetricsViewModel::class.java)
            .forEach { assertTrue(it.simpleName, it.isInstance(provider[it])) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity must hold the same database instance that AppDatabase.getDatabase returns,
        // not a second one.
        assertTrue(main.db === AppDatabase.getDatabase(main))
    }

    @Test
    fun calculatedMetricsSummariseSavedMeasurements() {
        val db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        runBlocking {
            // fat rises day by day; one sample has an abnormal density (1035)
            listOf(3.0 to 1029.0, 3.2 to 1029.5, 3.6 to 1030.0, 3.8 to 1035.0).forEachIndexed { i, (fat, dens) ->
                db.measurementDao().insertMeasurement(MeasurementEntity(timestamp = now - (4 - i) * day, deviceId = "4660",
                    calibration = 1, rawData = "", rawHex = "", fat = fat, protein = 3.1, density = dens, freezingPoint = -0.53,
                    farmName = if (i % 2 == 0) "Рассвет" else "Заря"))
            }
        }
        val service = Robolectric.buildActivity(ServiceActivity::class.java).setup().get()
        val vm = ViewModelProvider(service)[CalculatedMetricsViewModel::class.java]
        var state: CalculatedMetricsUiState = vm.uiState.value
        // Polls up to 50 times, 100 ms apart, for Success; if it never arrives, the cast below
        // fails the test.
        repeat(50) { if (state !is CalculatedMetricsUiState.Success) { Thread.sleep(100); Ui.idle(100); state = vm.uiState.value } }
        val success = state as CalculatedMetricsUiState.Success
        // All four rows count as points, and only the 1035 density counts as an outlier. The
        // constant protein gives FLAT.
        assertEquals(4, success.totalScatterPoints)
        assertEquals(1, success.outliersCount)
        assertEquals(GetMetricTrendUseCase.Trend.UP, success.fatTrend)
        assertEquals(GetMetricTrendUseCase.Trend.FLAT, success.proteinTrend)
        assertEquals(listOf("Заря", "Рассвет"), success.groupComparison!!.map { it.groupKey }.sorted())
    }
}
