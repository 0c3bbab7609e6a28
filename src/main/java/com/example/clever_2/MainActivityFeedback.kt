/*
 * Drives status-indicator feedback by updating the activity's uiState flow and by vibrating the
 * phone. Pulse start and stop toggle isPulsing. A blink sets the dot to the connected green with
 * the blink flag, then a handler callback clears only the flag 600 ms later, so the color stays as
 * set. Every uiState change is made on the UI thread. Blink vibration is switched by the
 * show_notify_vibe preference, and vibe_intensity sets the vibration strength.
 */
package com.example.clever_2

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import com.example.clever_2.ui.theme.HardwareConnectedGreen
import kotlinx.coroutines.flow.update

/**
 * Handles visual and haptic feedback.
 */
class MainActivityFeedback(private val activity: MainActivity) {

    /**
     * Starts the pulsing animation on the main status indicator.
     */
    fun startPulseAnimation() {
        activity.runOnUiThread {
            activity.uiState.update { it.copy(isPulsing = true) }
        }
    }

    /**
     * Stops the pulsing animation.
     */
    fun stopPulseAnimation() {
        activity.runOnUiThread {
            activity.uiState.update { it.copy(isPulsing = false) }
        }
    }

    /**
     * Briefly flashes the status dot and, unless vibration is switched off, vibrates the phone.
     */
    fun blinkStatusDot() {
        activity.runOnUiThread {
            activity.uiState.update {
                it.copy(
                    statusDotColor = HardwareConnectedGreen,
                    statusDotBlink = true
                )
            }
        }

        // Reset after 600ms
        activity.handler.postDelayed({
            activity.runOnUiThread {
                activity.uiState.update {
                    it.copy(
                        statusDotBlink = false
                    )
                }
            }
        }, 600)

        // Trigger haptic feedback
        if (activity.prefs.getBoolean("show_notify_vibe", true)) vibrateDevice()
    }

    /**
     * Triggers a vibration or haptic feedback on the phone.
     */
    fun vibrateDevice() {
    activity.runOnUiThread {
        try {
            // A long-press haptic is issued first, ignoring the view's own haptic setting, and the
            // vibrator pulse follows it.
            activity.window.decorView.performHapticFeedback(
                HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
            )

            // Android 12 and later reach the vibrator through VibratorManager; older versions use
            // the vibrator service directly.
            val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                    .defaultVibrator

            } else {

                @Suppress("DEPRECATION")
                (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

            }

            if (vibrator.hasVibrator()) {

                // Intensity defaults to 255, the top of the 1 to 255 amplitude range.
                val intensity = activity.prefs.getInt("vibe_intensity", 255)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    val effect =
                        if (vibrator.hasAmplitudeControl()) {

                            // Plays two 250 ms pulses separated by 100 ms, starting immediately.
                            // The amplitudes put the intensity on the pulses and 0 on the gaps,
                            // and -1 plays the pattern once.
                            VibrationEffect.createWaveform(
                                longArrayOf(0, 250, 100, 250),
                                intArrayOf(0, intensity, 0, intensity),
                                -1
                            )

                        } else {

                            // Uses the same timing at the default amplitude when the hardware
                            // cannot vary strength.
                            VibrationEffect.createWaveform(
                                longArrayOf(0, 250, 100, 250),
                                -1
                            )

                        }

                    VibrationHelper.vibrate(vibrator, effect)

                } else {

                    // Before Android 8 the waveform API is unavailable, so a single 500 ms buzz is
                    // used instead.
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(500)

                }

            } else {

                android.util.Log.w(
                    "MainActivity",
                    "Device has no vibrator hardware"
                )

            }

        } catch (e: Exception) {

            // Any exception, including a missing system service, is logged rather than thrown to
            // the caller.
            android.util.Log.e(
                "MainActivity",
                "Vibration system error",
                e
            )

        }
    }
}

}
