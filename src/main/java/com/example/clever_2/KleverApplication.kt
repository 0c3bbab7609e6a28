package com.example.clever_2

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import dagger.hilt.android.HiltAndroidApp
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

@HiltAndroidApp
class KleverApplication : Hilt_KleverApplication() {
    override fun onCreate() {
        super.onCreate()

        // Forces the light theme regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Проверяем, дал ли пользователь согласие на передачу данных
        val sharedPrefs = getSharedPreferences("KleverSmartPro", Context.MODE_PRIVATE)
        // The consent flag defaults to false and is read only here, at startup. Until it is
        // accepted, AppMetrica runs with data sending disabled.
        val dataSendingEnabled = sharedPrefs.getBoolean("privacy_policy_accepted", false)

        // Инициализация AppMetrica с настройкой отправки данных на основе согласия пользователя
        try {
            val apiKey = getString(R.string.appmetrica_api_key)
            val config = AppMetricaConfig.newConfigBuilder(apiKey)
                .withDataSendingEnabled(dataSendingEnabled)
                .build()
            // If activation throws, AppMetrica stays inactive and startup continues.
            AppMetrica.activate(this, config)
        } catch (e: Exception) {
            // Логируем ошибку, но не роняем приложение
            android.util.Log.e("KleverApplication", "Failed to initialize AppMetrica: ${e.message}")
        }
    }
}
