package com.example.clever_2

/**
 * Callable wrapper passing both strings unchanged to the activity's translateNameWithId.
 */
internal class NewDevicesTranslateName1(
    private val receiver: MainActivity
) : (String, String) -> String {
    override fun invoke(p1: String, p2: String): String =
        receiver.translateNameWithId(p1, p2)
}
