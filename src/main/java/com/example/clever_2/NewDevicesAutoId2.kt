package com.example.clever_2

/**
 * Callable wrapper passing its one string unchanged to the activity's getAutoId.
 */
internal class NewDevicesAutoId2(
    private val receiver: MainActivity
) : (String) -> String? {
    override fun invoke(p1: String): String? =
        receiver.getAutoId(p1)
}
