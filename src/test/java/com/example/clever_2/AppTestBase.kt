package com.example.clever_2

import android.app.Application
import android.content.SharedPreferences
import com.example.clever_2.core.resetAppDatabase
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Base of the tests that run the app: fresh app per test, frames under the test's control. */
@Config(qualifiers = "w411dp-h1400dp")
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("KleverSmartPro", 0)

    @Before fun pauseFrames() = Ui.pauseFrames()

    /** FileProvider keeps each authority's roots for the JVM; every test has its own data dir. */
    @Before fun forgetFileRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    @After fun closeDatabase() {
        Ui.idle()
        resetAppDatabase()
    }

    /** A user who has seen the onboarding and answered the consent question. */
    fun returningUser() {
        prefs.edit().putBoolean("has_shown_onboarding", true).putBoolean("privacy_policy_accepted", false).commit()
    }

    /** Waits for work on the IO pool, such as a save to the preferences, to show. */
    fun eventually(check: () -> Boolean): Boolean {
        repeat(100) { if (check()) return true; Thread.sleep(20); Ui.idle(100) }
        return false
    }

    /** Starts MainActivity and waits until the saved devices and the tag set, read on the IO pool, are on screen. */
    fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { c ->
            Ui.idle(500)
            repeat(100) {
                val devicesRead = prefs.getString("known_devices_list", "").isNullOrEmpty() || c.get().knownDevices.isNotEmpty()
                if (devicesRead && c.get().activeTagKeys.isNotEmpty()) { Ui.idle(); return@also }
                Thread.sleep(20); Ui.idle(100)
            }
        }
}
