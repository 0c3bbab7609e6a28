/*
 * Shows a Compose metrics screen and plays test vibrations for it. The screen gets the "category"
 * extra, the private "KleverSmartPro" preferences, a back callback that finishes the activity and
 * a callback that plays a 300 ms pulse. The vibrator is chosen by API level, and the call is
 * skipped on devices with no vibrator hardware.
 */
package com.example.clever_2

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.clever_2.ui.theme.CleverTheme

class MetricsActivity: ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // If the intent has no "category" extra, the value falls back to CATEGORY_METRICS.
        val category = intent.getIntExtra("category", CATEGORY_METRICS)
        val prefs = getSharedPreferences("KleverSmartPro", MODE_PRIVATE)

        setContent {
            CleverTheme {
                MetricsScreen(
                    category = category,
                    prefs = prefs,
                    onNavigateBack = { finish() },
                    onTestVibration = { intensity -> testVibration(intensity) }
                )
            }
        }
    }

    private fun testVibration(intensity: Int) {
        try {
            // From API 31 (S) on, the default vibrator comes from VibratorManager; older levels
            // use the deprecated VIBRATOR_SERVICE lookup.
            val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            if (!vibrator.hasVibrator()) return

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val effect = if (vibrator.hasAmplitudeControl()) {
                    // createOneShot rejects amplitudes outside 1..255, so the value is clamped: 0
                    // becomes 1 and 400 becomes 255.
                    VibrationEffect.createOneShot(300, intensity.coerceIn(1, 255))
                } else {
                    // Without amplitude control, the requested intensity is ignored and the device
                    // default strength is used.
                    VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE)
                }
                VibrationHelper.vibrate(vibrator, effect)
            } else {
                // Below API 26 there is no VibrationEffect, so only the duration can be set.
                @Suppress("DEPRECATION")
                vibrator.vibrate(300)
            }
        } catch (e: Exception) {
            // Any failure in the lookup, cast or vibrate call is logged and swallowed, so a test
            // tap cannot crash the screen.
            android.util.Log.e("MetricsActivity", "Vibration error", e)
        }
    }
}
