package com.example.clever_2

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches the app as the phone does — KleverApplication, then
 * MainActivity — prints the texts on screen and writes target/screen-*.png. With -Dscreen=<Activity>
 * (e.g. SettingsActivity) it opens that screen instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    private fun show(name: String) {
        // Database and file work runs on other threads in real time
        repeat(5) { Thread.sleep(100); Ui.idle(200) }
        println("=== $name ===")
        Ui.texts().distinct().forEach { println("  $it") }
        val file = File("target/screen-$name.png")
        Ui.screenshot(file)
        println("  -> ${file.absolutePath}")
    }

    @Test
    fun start() {
        Ui.pauseFrames()
        // -Darshin=<url of the vri stand-in> points the verification lookups at it
        System.getProperty("arshin")?.let { url ->
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("KleverSmartPro", 0)
                .edit().putString("arshin_api_base", url).commit()
        }
        val screen = System.getProperty("screen").orEmpty().ifEmpty { "MainActivity" }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("com.example.clever_2.$screen") as Class<out Activity>
        Robolectric.buildActivity(activityClass).setup()
        show(screen)
        if (activityClass == MainActivity::class.java) {
            listOf("Устройства", "Сеанс", "Блокнот").forEach { tab ->
                Ui.click(tab, exact = true)
                show("MainActivity-$tab")
            }
        }
    }
}
