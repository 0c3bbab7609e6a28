package com.example.clever_2

import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Shared haptic feedback utility.
 */
object VibrationHelper {
    /** Plays [effect] on [vibrator]. */
    fun vibrate(vibrator: Vibrator, effect: VibrationEffect) {
        // VibrationEffect requires API 26+, and vibrating requires the VIBRATE permission.
        vibrator.vibrate(effect)
    }
}
