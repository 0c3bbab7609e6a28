/*
 * Wraps the activity's translateNameWithId as a function value that takes the raw name and then
 * the id.
 */
package com.example.clever_2

internal class NewDevicesTranslateName1(
    private val receiver: MainActivity
) : (String, String) -> String {
    override fun invoke(rawName: String, id: String): String =
        receiver.translateNameWithId(rawName, id)
}
