/*
 * Tests the settings hub and the screens it opens, reading started intents from Robolectric
 * shadows and stored values from prefs. started skips permission-request intents, so each check
 * sees the screen launch itself. metricsScreen opens MetricsActivity with a category extra.
 * receiveMeasurement pushes one packet through MainActivity.processPacket to show how the stored
 * toggles change a live measurement. The first test also passes SettingsActivity's result back
 * into MainActivity to check the tab switch.
 */
package com.example.clever_2

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.VibratorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.example.clever_2.core.protocol.Frames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

/** The settings hub and the metrics, notification and category screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestBase() {

    /** The next activity the app started, past the permission requests. */
    private fun started(activity: Activity): Intent =
        generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    private fun string(id: Int) = app.getString(id)

    /**
     * The category extra picks which group of switches MetricsActivity lists. The hub's rows send
     * 0 for metrics and 1 for notifications.
     */
    private fun metricsScreen(category: Int) = Robolectric.buildActivity(MetricsActivity::class.java,
        Intent(app, MetricsActivity::class.java).putExtra("category", category)).setup().get().also { Ui.idle() }

    /** A measurement as it arrives from a connected analyser; returns the text it shows. */
    private fun receiveMeasurement(main: MainActivity): String {
        // The session is not registered in activeSessions; the packet goes straight to
        // processPacket. The rawData of the newest non-header row is returned.
        val session = DeviceSession(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), "4660", isConnected = true, isConfirmed = true)
        main.processPacket(session, Frames.measurement(5, listOf(21.0, 3.5, 8.25, 1028.5), "4660"))
        Ui.idle()
        return main.sessionList.last { !it.isHeader }.rawData
    }

    @Test
    fun hubRowsOpenTheirScreensAndTheServiceResultReachesMain() {
        returningUser()
        val main = launchMain().get()
        // Menu item 1 starts settings for a result. Its intent is reused to build
        // SettingsActivity, so the settings result can later be fed back to MainActivity.
        shadowOf(main).clickMenuItem(1)
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        Ui.idle()

        Ui.click(string(R.string.settings_metrics))
        // Metrics and notifications open the same MetricsActivity and differ only in category, 0
        // or 1. The default of -1 makes a missing extra fail the check.
        started(settings).let { assertEquals(MetricsActivity::class.java.name, it.component!!.className); assertEquals(0, it.getIntExtra("category", -1)) }
        Ui.click(string(R.string.settings_notifications))
        assertEquals(1, started(settings).getIntExtra("category", -1))
        Ui.click(string(R.string.settings_tags))
        assertEquals(TagSettingsActivity::class.java.name, started(settings).component!!.className)

        Ui.click("Сервис и диагностика")
        val service = shadowOf(settings).nextStartedActivityForResult
        assertEquals(ServiceActivity::class.java.name, service.intent.component!!.className)
        // A service result carrying NAVIGATE_DEVICES_TAB must make settings finish and pass the
        // same ACTION on. Main is switched to the Session tab first, so the later check that
        // selectedTab is 0 cannot pass by default.
        shadowOf(settings).receiveResult(service.intent, Activity.RESULT_OK, Intent().putExtra("ACTION", "NAVIGATE_DEVICES_TAB"))
        assertTrue(settings.isFinishing)
        assertEquals("NAVIGATE_DEVICES_TAB", shadowOf(settings).resultIntent.getStringExtra("ACTION"))
        Ui.click("Сеанс", exact = true)
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        Ui.idle()
        assertEquals(0, main.uiState.value.selectedTab)
    }

    @Test
    fun rerunningOnboardingResetsTheFlagAndTogglesAreStored() {
        returningUser()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Ui.idle()
        // The consent row must store privacy_policy_accepted as true. Each key is read with the
        // opposite default from the one expected, so a missing key fails.
        Ui.click(string(R.string.analytics_consent_title))
        assertTrue(prefs.getBoolean("privacy_policy_accepted", false))
        Ui.click("Уведомлять об окончании поверки")
        assertFalse(prefs.getBoolean("notify_verification_expiry", true))

        // Rerunning onboarding clears has_shown_onboarding, starts MainActivity with
        // RESTART_ONBOARDING and finishes settings.
        Ui.click("Показать обучение снова")
        assertFalse(prefs.getBoolean("has_shown_onboarding", true))
        val main = started(settings)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("RESTART_ONBOARDING", false))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun aMetricSwitchedOffNoLongerShowsInAMeasurement() {
        returningUser()
        metricsScreen(CATEGORY_METRICS)
        // Turning fat off stores show_fat as false. A measurement received afterwards keeps its
        // other values but has no fat line.
        Ui.click("Жир", exact = true)
        assertFalse(prefs.getBoolean("show_fat", true))
        val text = receiveMeasurement(launchMain().get())
        assertFalse(text, text.contains("Жир"))
        assertTrue(text, text.contains("СОМО"))
    }

    @Test
    fun soundVibrationAndIntensityAreStoredAndTheTestVibratesAtThatIntensity() {
        returningUser()
        val vibrator = (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // Amplitude control is turned on so the recorded test vibration can carry an amplitude.
        shadowOf(vibrator).setHasAmplitudeControl(true)
        metricsScreen(CATEGORY_NOTIFICATIONS)
        Ui.click("Звук при новом замере")
        Ui.click("Вибрация при новом замере")
        assertFalse(prefs.getBoolean("show_notify_sound", true))
        assertFalse(prefs.getBoolean("show_notify_vibe", true))
        // The intensity slider is the node with a SetProgress action. The value 102 must be stored
        // unchanged in vibe_intensity.
        Ui.nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config[SemanticsActions.SetProgress].action!!.invoke(102f)
        Ui.idle()
        assertEquals(102, prefs.getInt("vibe_intensity", 0))

        Ui.click("Проверить вибрацию")
        // The test vibration lasts 300 ms. Its single recorded segment has amplitude 102 / 255,
        // about 0.4: the stored intensity divided by 255.
        assertEquals(300L, shadowOf(vibrator).milliseconds)
        val segment = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments").single()
        assertEquals(102 / 255f, ReflectionHelpers.callInstanceMethod<Float>(segment, "getAmplitude"), 0.01f)

        // After the reset, with vibration turned off, a new measurement must not start the
        // vibrator.
        ShadowVibrator.reset()
        receiveMeasurement(launchMain().get())
        assertFalse(shadowOf(vibrator).isVibrating)
    }

    @Test
    fun categoryRowsOpenTheMetricsScreenWithTheirCategory() {
        // CategoryActivity is opened with no extras and without returningUser. Its notifications
        // row must start MetricsActivity with CATEGORY_NOTIFICATIONS.
        val categories = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        Ui.idle()
        Ui.click(string(R.string.settings_notifications))
        val intent = started(categories)
        assertEquals(MetricsActivity::class.java.name, intent.component!!.className)
        assertEquals(CATEGORY_NOTIFICATIONS, intent.getIntExtra("category", -1))
    }
}
