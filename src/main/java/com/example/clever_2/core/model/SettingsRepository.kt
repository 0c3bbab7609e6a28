/*
 * Contract for reading and writing app settings: consent, the last used id and MAC, per-MAC device
 * ids and pin indexes, per-key metric visibility, onboarding flags, feedback preferences and a
 * draft tags string. Every getter and setter returns Result, so a failure can come back as an
 * Error instead of being thrown.
 */
package com.example.clever_2.core.model

/**
 * Interface for settings management.
 */
interface SettingsRepository {
    fun getAnalyticsConsent(): Result<Boolean>
    fun setAnalyticsConsent(granted: Boolean): Result<Unit>
    /**
     * Kept apart from getAnalyticsConsent so a question never answered can be told apart from a
     * refusal.
     */
    fun hasAnalyticsConsentAnswered(): Result<Boolean>
    
    fun getLastGlobalId(): Result<String?>
    fun setLastGlobalId(id: String): Result<Unit>
    
    fun getLastMac(): Result<String?>
    fun setLastMac(mac: String): Result<Unit>

    fun getDeviceId(mac: String): Result<String?>
    fun setDeviceId(mac: String, id: String): Result<Unit>

    fun getPinIndex(mac: String): Result<Int>
    fun setPinIndex(mac: String, idx: Int): Result<Unit>

    fun getShowMetric(key: String): Result<Boolean>
    fun setShowMetric(key: String, show: Boolean): Result<Unit>

    // onboarding/auto-connect
    fun getHasShownOnboarding(): Result<Boolean>
    fun setHasShownOnboarding(shown: Boolean): Result<Unit>
    fun getHasShownAutoConnectPrompt(): Result<Boolean>
    fun setHasShownAutoConnectPrompt(shown: Boolean): Result<Unit>

    // other UI flags
    fun getVerificationNotificationsEnabled(): Result<Boolean>
    fun setVerificationNotificationsEnabled(enabled: Boolean): Result<Unit>
    fun getVibrationEnabled(): Result<Boolean>
    fun setVibrationEnabled(enabled: Boolean): Result<Unit>
    fun getSoundEnabled(): Result<Boolean>
    fun setSoundEnabled(enabled: Boolean): Result<Unit>
    fun getVibrationIntensity(): Result<Int>
    fun setVibrationIntensity(intensity: Int): Result<Unit>

    /**
     * Draft tags use the same nullable JSON-string form as NotebookEntry.tagsJson.
     */
    fun getDraftTagsJson(): Result<String?>
    fun setDraftTagsJson(value: String): Result<Unit>
}
