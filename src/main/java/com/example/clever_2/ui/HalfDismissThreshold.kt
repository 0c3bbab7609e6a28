/*
 * Gives a swipe threshold of half the total distance, so 300f yields 150f.
 */
package com.example.clever_2.ui

private object HalfDismissThreshold : (Float) -> Float {
    override fun invoke(totalDistance: Float): Float = totalDistance * 0.5f
}
