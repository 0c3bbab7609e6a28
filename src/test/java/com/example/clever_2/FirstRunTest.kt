/*
 * Covers the two first-run prompts of a fresh install: the eight-step onboarding, which switches
 * the main tabs as it goes, and the analytics consent dialog. Each test presets the other prompt's
 * preference so that only its own prompt appears. Both prompts store their outcome in the shared
 * preferences, and later launches read those values to decide whether to show the prompts again.
 */
package com.example.clever_2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A fresh install: the onboarding overlay and the analytics-consent question. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest : AppTestBase() {

    @Test
    fun onboardingWalksTheTabsAndIsRememberedOnceFinished() {
        // Marking consent as answered keeps the consent dialog away, so only the onboarding shows.
        prefs.edit().putBoolean("privacy_policy_accepted", true).commit()
        val activity = launchMain().get()
        assertTrue(Ui.has("Шаг 1 из 8") && Ui.has("Выбор прибора"))
        // Step 3 sits on tab 1, going back returns to tab 0, and the last step leaves tab 2
        // selected.
        Ui.click("Далее"); Ui.click("Далее")
        assertTrue(Ui.has("Теги перед замером"))
        assertEquals(1, activity.uiState.value.selectedTab)
        Ui.click("Назад")
        assertEquals(0, activity.uiState.value.selectedTab)
        Ui.click("Далее"); Ui.click("Далее")
        assertTrue(Ui.has("Лента замеров"))
        Ui.click("Далее")
        assertTrue(Ui.has("Расчёт среднего"))
        repeat(3) { Ui.click("Далее") }
        assertEquals(2, activity.uiState.value.selectedTab)
        Ui.click("Завершить")
        assertFalse(activity.uiState.value.showOnboarding)
        assertTrue(prefs.getBoolean("has_shown_onboarding", false))
        // A second launch after finishing must not start the onboarding again.
        activity.finish()
        launchMain()
        assertFalse(Ui.has("Шаг 1 из 8"))
    }

    @Test
    fun skipIsRememberedAndSettingsCanRunTheOnboardingAgain() {
        prefs.edit().putBoolean("privacy_policy_accepted", true).commit()
        val controller = launchMain()
        Ui.click("Пропустить")
        assertFalse(Ui.has("Шаг 1 из 8"))
        assertTrue(prefs.getBoolean("has_shown_onboarding", false))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Ui.idle()
        Ui.click("Показать обучение снова")
        // The settings action clears the flag and starts MainActivity with RESTART_ONBOARDING,
        // which reaches the existing activity as a new intent.
        assertFalse(prefs.getBoolean("has_shown_onboarding", true))
        val restart = org.robolectric.Shadows.shadowOf(settings).nextStartedActivity
        assertTrue(restart.getBooleanExtra("RESTART_ONBOARDING", false))
        controller.newIntent(restart)
        Ui.idle()
        assertTrue(Ui.has("Шаг 1 из 8"))
    }

    @Test
    fun consentIsAskedUntilAnsweredAndStoredWhereTheAppReadsIt() {
        // With the onboarding marked as seen, the consent dialog is the first thing on screen.
        prefs.edit().putBoolean("has_shown_onboarding", true).commit()
        val first = launchMain()
        assertTrue(Ui.shows("Политика конфиденциальности"))
        Ui.click("Прочитать полностью")
        assertTrue(Ui.shows("Согласие можно отозвать"))
        // Closing the full policy text returns to the consent dialog, which stays open.
        Ui.click("Закрыть", exact = true)
        assertTrue(first.get().uiState.value.showAnalyticsConsentDialog)
        Ui.click("Отказаться")
        assertFalse(first.get().uiState.value.showAnalyticsConsentDialog)
        assertEquals(false, prefs.getBoolean("privacy_policy_accepted", true))
        // A refusal is stored as false, and the key's presence alone marks the question answered,
        // so the next launch does not ask again.
        assertTrue(prefs.contains("privacy_policy_accepted"))
        first.get().finish()

        launchMain()
        assertFalse(Ui.has("Прочитать полностью"))
        // Removing the key makes the next launch ask again, and accepting stores true.
        prefs.edit().remove("privacy_policy_accepted").commit()
        val third = launchMain()
        Ui.shows("Принимаю")
        Ui.click("Принимаю")
        assertFalse(third.get().uiState.value.showAnalyticsConsentDialog)
        assertTrue(prefs.getBoolean("privacy_policy_accepted", false))
    }
}
