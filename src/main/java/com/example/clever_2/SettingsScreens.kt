/*
 * Builds the settings screens from shared private building blocks: a scrolling scaffold with a
 * back button, clickable rows, switch rows and section titles. SettingsScreen reads two flags from
 * SettingsRepository into local state and writes each change back as soon as it is toggled. The
 * categories screen and the settings hub both list the same two category rows, and each passes an
 * Int category to its callback. MetricsScreen branches on that Int and reads and writes
 * SharedPreferences keys directly, which keeps each switch's local state and its stored value in
 * step.
 */
package com.example.clever_2

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.example.clever_2.core.model.SettingsRepository

/** MetricsActivity's categories: which metrics a measurement shows, and how it is announced. */
const val CATEGORY_METRICS = 0
/**
 * MetricsScreen compares only against this value, so any other Int, CATEGORY_METRICS included,
 * shows the metrics page.
 */
const val CATEGORY_NOTIFICATIONS = 1

/**
 * The whole content scrolls vertically inside the Scaffold's padding, so long pages stay reachable
 * below the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsScaffold(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) { content() }
    }
}

/**
 * The whole row is the click target, and the summary line is omitted when it is null.
 */
@Composable
private fun SettingsRow(title: String, summary: String? = null, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        summary?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/**
 * Tapping the row calls onChange(!checked), and the Switch calls onChange directly; the row holds
 * no state, so the caller must update checked or the switch will not move.
 */
@Composable
private fun SwitchRow(title: String, summary: String? = null, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            summary?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Section headings use the theme's primary colour and bold text, with more space above than below.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
}

/** The settings hub: the other settings screens, the service centre, onboarding again, and the toggles. */
@Composable
fun SettingsScreen(
    settingsRepository: SettingsRepository,
    onBack: () -> Unit,
    onNavigateToMetrics: (Int) -> Unit,
    onNavigateToTagSettings: () -> Unit,
    onNavigateToServiceCenter: () -> Unit,
    onReRunOnboarding: () -> Unit
) {
    // Consent shows as on only when the repository returns exactly true; false, or a null from
    // getDataOrNull, shows it off.
    var consent by remember { mutableStateOf(settingsRepository.getAnalyticsConsent().getDataOrNull() == true) }
    // Unlike consent, only an explicit false turns this off, so a null result shows the switch on.
    var notifyExpiry by remember { mutableStateOf(settingsRepository.getVerificationNotificationsEnabled().getDataOrNull() != false) }
    // The policy dialog is composed before the scaffold and shows the full policy text from
    // resources.
    var showPolicy by remember { mutableStateOf(false) }
    if (showPolicy) {
        AlertDialog(
            onDismissRequest = { showPolicy = false },
            title = { Text(stringResource(R.string.privacy_policy_title)) },
            text = { Text(stringResource(R.string.privacy_policy_full_text)) },
            confirmButton = { TextButton(onClick = { showPolicy = false }) { Text("Закрыть") } }
        )
    }
    // Row order: the two categories, tags, service centre, onboarding, expiry notifications, then
    // the privacy section.
    SettingsScaffold("Настройки", onBack) {
        // The category Int is passed straight to onNavigateToMetrics.
        CategoryRows(onNavigateToMetrics)
        SettingsRow(stringResource(R.string.settings_tags), "Теги проб: список, порядок, быстрые теги") { onNavigateToTagSettings() }
        SettingsRow("Сервис и диагностика", "Снимок памяти и архив измерений прибора") { onNavigateToServiceCenter() }
        SettingsRow("Показать обучение снова") { onReRunOnboarding() }
        // The local state is updated first, so the switch flips at once, and then the choice is
        // persisted.
        SwitchRow("Уведомлять об окончании поверки", "ФГИС «Аршин», за 30 дней", notifyExpiry) {
            notifyExpiry = it
            settingsRepository.setVerificationNotificationsEnabled(it)
        }
        HorizontalDivider()
        SectionTitle(stringResource(R.string.privacy_section_title))
        // Analytics consent is saved through the repository on every toggle.
        SwitchRow(stringResource(R.string.analytics_consent_title), stringResource(R.string.analytics_consent_summary), consent) {
            consent = it
            settingsRepository.setAnalyticsConsent(it)
        }
        // This row only opens the dialog and does not navigate.
        SettingsRow(stringResource(R.string.privacy_policy_title), stringResource(R.string.privacy_policy_summary)) { showPolicy = true }
    }
}

/** Lists the settings categories; each opens MetricsActivity. */
@Composable
fun CategoryScreen(onBackClick: () -> Unit, onCategoryClick: (Int) -> Unit) {
    // Reuses CategoryRows, so this screen and the settings hub always list the same categories.
    SettingsScaffold("Настройки замера", onBackClick) { CategoryRows(onCategoryClick) }
}

@Composable
private fun CategoryRows(onCategoryClick: (Int) -> Unit) {
    // Each row passes its category constant, which MetricsScreen later branches on.
    SettingsRow(stringResource(R.string.settings_metrics), "Какие показатели выводить в замере") { onCategoryClick(CATEGORY_METRICS) }
    // The notifications category leads to the sound, vibration and vibration-strength settings.
    SettingsRow(stringResource(R.string.settings_notifications), "Звук и вибрация при новом замере") { onCategoryClick(CATEGORY_NOTIFICATIONS) }
}

/**
 * The metrics category: a switch per measured value (pref show_<key>, shown by default except
 * ГСО). The notifications category: sound and vibration on a new measurement, the vibration
 * strength and a test.
 */
@Composable
fun MetricsScreen(category: Int, prefs: SharedPreferences, onNavigateBack: () -> Unit, onTestVibration: (Int) -> Unit) {
    // Each branch reads its preferences once, when it enters composition.
    if (category == CATEGORY_NOTIFICATIONS) {
        // Sound and vibration default to on, and the strength defaults to 255, the top of the
        // slider range.
        var sound by remember { mutableStateOf(prefs.getBoolean("show_notify_sound", true)) }
        var vibe by remember { mutableStateOf(prefs.getBoolean("show_notify_vibe", true)) }
        var intensity by remember { mutableStateOf(prefs.getInt("vibe_intensity", 255).toFloat()) }
        SettingsScaffold(stringResource(R.string.settings_notifications), onNavigateBack) {
            // Each switch updates its state and then writes its key at once.
            SwitchRow("Звук при новом замере", checked = sound) { sound = it; prefs.edit { putBoolean("show_notify_sound", it) } }
            SwitchRow("Вибрация при новом замере", checked = vibe) { vibe = it; prefs.edit { putBoolean("show_notify_vibe", it) } }
            // The label truncates the float, so a slider value of 127.8 shows as 127.
            Text("Сила вибрации: ${intensity.toInt()}", Modifier.padding(horizontal = 16.dp))
            // Dragging updates only the state; the preference is written once, when the gesture
            // ends, as the truncated Int within 1 to 255.
            Slider(
                value = intensity,
                onValueChange = { intensity = it },
                onValueChangeFinished = { prefs.edit { putInt("vibe_intensity", intensity.toInt()) } },
                valueRange = 1f..255f,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            // The test uses the slider's current value, whether or not it has been saved yet.
            Button(onClick = { onTestVibration(intensity.toInt()) }, modifier = Modifier.padding(16.dp)) { Text("Проверить вибрацию") }
        }
    } else {
        SettingsScaffold(stringResource(R.string.settings_metrics), onNavigateBack) {
            // SLOT_KEYS and SLOT_NAMES are read at the same index, so the two lists must match in
            // length and order.
            MeasurementFrameDecoder.SLOT_KEYS.forEachIndexed { i, key ->
                var shown by remember { mutableStateOf(prefs.getBoolean("show_$key", key != "gso")) }
                // A metric is shown by default unless its key is "gso": key "gso" reads show_gso
                // with a default of false, and any other key defaults to true.
                SwitchRow(MeasurementFrameDecoder.SLOT_NAMES[i], checked = shown) { shown = it; prefs.edit { putBoolean("show_$key", it) } }
            }
        }
    }
}
