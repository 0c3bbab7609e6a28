/*
 * Wraps the activity's getAutoId lookup as a function value that may return null.
 */
package com.example.clever_2

internal class NewDevicesAutoId4(
    private val receiver: MainActivity
) : (String) -> String? {
    override fun invoke(name: String): String? =
        receiver.getAutoId(name)
}
