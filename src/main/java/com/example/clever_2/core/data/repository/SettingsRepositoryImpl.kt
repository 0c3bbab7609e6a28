/*
 * Keeps the app's user settings in the given SharedPreferences, one key per setting, and wraps
 * every read and write in attempt so that failures reach callers as Result.Error and do not throw.
 * Getters supply a default when a key is absent. Setters use apply(), so Success means the edit
 * was queued, not that it was written to disk. Device-specific values are stored under keys that
 * embed the device MAC.
 */
package com.example.clever_2.core.data.repository

import android.content.SharedPreferences

import com.example.clever_2.core.model.Result
import com.example.clever_2.core.model.SettingsRepository

class SettingsRepositoryImpl(private val prefs: SharedPreferences) : SettingsRepository {

    companion object {
        const val PREFS_NAME = "KleverSmartPro"
        /**
         * Returned by getLastGlobalId whenever no id has been stored yet.
         */
        private const val DEFAULT_GLOBAL_ID = "5591"
        private const val KEY_PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted"
        /**
         * This is the same key string that TagDraftRepositoryImpl uses as draftKey, so both
         * classes read and write one JSON entry when they share a preferences file.
         */
        private const val KEY_DRAFT_TAGS = "draft_tags_json"
        private const val DEFAULT_JSON = "{}"
        private const val KEY_HAS_SHOWN_ONBOARDING = "has_shown_onboarding"
        private const val KEY_HAS_SHOWN_AUTO_CONNECT_PROMPT = "has_shown_auto_connect_prompt"
    }

    /**
     * Catches any Exception, such as the ClassCastException SharedPreferences throws when a key
     * holds a value of a different type, and returns it as Result.Error.
     */
    private fun <T> attempt(block: () -> T): Result<T> = try {
        Result.Success(block())
    } catch (e: Exception) {
        Result.Error(e)
    }

    /**
     * Metrics are shown by default except "gso". With nothing stored, getShowMetric("gso") returns
     * false and any other key returns true.
     */
    override fun getShowMetric(key: String) = attempt { prefs.getBoolean("show_$key", key != "gso") }
    override fun setShowMetric(key: String, show: Boolean) = attempt { prefs.edit().putBoolean("show_$key", show).apply() }
    override fun getSoundEnabled() = attempt { prefs.getBoolean("show_notify_sound", true) }
    override fun setSoundEnabled(enabled: Boolean) = attempt { prefs.edit().putBoolean("show_notify_sound", enabled).apply() }
    override fun getVibrationEnabled() = attempt { prefs.getBoolean("show_notify_vibe", true) }
    override fun setVibrationEnabled(enabled: Boolean) = attempt { prefs.edit().putBoolean("show_notify_vibe", enabled).apply() }
    /**
     * Intensity is stored as given, with no range check. Until a value is set, reads return 255.
     */
    override fun getVibrationIntensity() = attempt { prefs.getInt("vibe_intensity", 255) }
    override fun setVibrationIntensity(intensity: Int) = attempt { prefs.edit().putInt("vibe_intensity", intensity).apply() }
    override fun getVerificationNotificationsEnabled() = attempt { prefs.getBoolean("notify_verification_expiry", true) }
    override fun setVerificationNotificationsEnabled(enabled: Boolean) = attempt { prefs.edit().putBoolean("notify_verification_expiry", enabled).apply() }
    /**
     * A missing MAC comes back as "" rather than null, so callers test for an empty string.
     */
    override fun getLastMac() = attempt { prefs.getString("last_mac", null) ?: "" }
    override fun setLastMac(mac: String) = attempt { prefs.edit().putString("last_mac", mac).apply() }
    override fun getLastGlobalId() = attempt { prefs.getString("last_global_id", DEFAULT_GLOBAL_ID) ?: DEFAULT_GLOBAL_ID }
    override fun setLastGlobalId(id: String) = attempt { prefs.edit().putString("last_global_id", id).apply() }
    /**
     * These per-device keys combine a prefix with the MAC. For example, the MAC "AA" uses "id_AA"
     * and "pin_idx_AA".
     */
    override fun getDeviceId(mac: String) = attempt { prefs.getString("id_$mac", "") ?: "" }
    override fun setDeviceId(mac: String, id: String) = attempt { prefs.edit().putString("id_$mac", id).apply() }
    override fun getPinIndex(mac: String) = attempt { prefs.getInt("pin_idx_$mac", 0) }
    override fun setPinIndex(mac: String, idx: Int) = attempt { prefs.edit().putInt("pin_idx_$mac", idx).apply() }
    override fun getAnalyticsConsent() = attempt { prefs.getBoolean(KEY_PRIVACY_POLICY_ACCEPTED, false) }
    override fun setAnalyticsConsent(granted: Boolean) = attempt { prefs.edit().putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, granted).apply() }
    /**
     * This checks whether the key exists at all. It separates an answer of false from no answer,
     * which getAnalyticsConsent cannot do because it also returns false when the key is absent.
     */
    override fun hasAnalyticsConsentAnswered() = attempt { prefs.contains(KEY_PRIVACY_POLICY_ACCEPTED) }
    override fun getDraftTagsJson() = attempt { prefs.getString(KEY_DRAFT_TAGS, DEFAULT_JSON) ?: DEFAULT_JSON }
    override fun setDraftTagsJson(value: String) = attempt { prefs.edit().putString(KEY_DRAFT_TAGS, value).apply() }
    override fun getHasShownOnboarding() = attempt { prefs.getBoolean(KEY_HAS_SHOWN_ONBOARDING, false) }
    override fun setHasShownOnboarding(shown: Boolean) = attempt { prefs.edit().putBoolean(KEY_HAS_SHOWN_ONBOARDING, shown).apply() }
    override fun getHasShownAutoConnectPrompt() = attempt { prefs.getBoolean(KEY_HAS_SHOWN_AUTO_CONNECT_PROMPT, false) }
    override fun setHasShownAutoConnectPrompt(shown: Boolean) = attempt { prefs.edit().putBoolean(KEY_HAS_SHOWN_AUTO_CONNECT_PROMPT, shown).apply() }
}
