/*
 * Checks the main screen for a returning user: each of the three tabs shows its own empty state,
 * and the options menu opens settings.
 */
package com.example.clever_2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    @Test
    fun threeTabsEachShowTheirContent() {
        returningUser()
        val activity = launchMain().get()
        assertTrue(Ui.has("Прибор не выбран") && Ui.has("РАНЕЕ ПОДКЛЮЧЕННЫЕ") && Ui.has("Нет сохранённых приборов"))
        Ui.click("Сеанс", exact = true)
        assertEquals(1, activity.uiState.value.selectedTab)
        assertTrue(Ui.has("Лента пуста"))
        Ui.click("Блокнот", exact = true)
        assertTrue(Ui.has("Блокнот пуст") && Ui.has("СОЗДАТЬ"))
        assertFalse(Ui.has("Лента пуста"))
        Ui.click("Устройства", exact = true)
        assertTrue(Ui.has("Сканировать"))
    }

    @Test
    fun menuOpensSettingsWithConnectionState() {
        returningUser()
        val activity = launchMain().get()
        // Menu item 1 must start SettingsActivity for a result, with IS_DEVICE_CONNECTED set to
        // false because no session exists.
        assertTrue(shadowOf(activity).clickMenuItem(1))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
        assertEquals(false, started.intent.getBooleanExtra("IS_DEVICE_CONNECTED", true))
    }
}
