/*
 * Collects into one immutable value the display state for a screen: tab and dialog flags, device
 * name and connection status, the connect button, status dot, stored device, measurement and
 * notebook lists, and the device-discovery and snapshot-download dialogs. Every field has a
 * default, so MainUiState() alone gives a starting state with BrandBlue colors and Russian default
 * texts. As a data class, it changes by copy with new field values, never by mutation.
 */
package com.example.clever_2.ui

import androidx.compose.ui.graphics.Color
import com.example.clever_2.Measurement
import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.model.NotebookEntry
import com.example.clever_2.ui.theme.BrandBlue

/**
 * The status dot starts hidden and transparent; snapshotBytesReceived starts at 0 against a
 * default snapshotTotalBytes of 34816, so a received-to-total ratio begins at 0.
 */
data class MainUiState(
    val selectedTab: Int = 0,
    val showOnboarding: Boolean = false,
    val showAnalyticsConsentDialog: Boolean = false,
    val showFullPrivacyDialog: Boolean = false,
    val autoConnectPromptText: String? = null,
    val deviceName: String = "Прибор не выбран",
    val deviceNameColor: Color = BrandBlue,
    val deviceMacOrHint: String = "Знакомые приборы не найдены рядом",
    val rssiText: String = "",
    val isConnecting: Boolean = false,
    val isConnected: Boolean = false,
    val readingDisplay: String = "",
    val isConnectButtonVisible: Boolean = true,
    val connectButtonText: String = "Начать",
    val connectButtonColor: Color = BrandBlue,
    val isConnectButtonEnabled: Boolean = true,
    val isIdInputVisible: Boolean = false,
    val currentDeviceIdInput: String = "",
    val statusDotColor: Color = Color.Transparent,
    val isStatusDotVisible: Boolean = false,
    val statusDotBlink: Boolean = false,
    val isPulsing: Boolean = false,
    val knownDevices: List<KnownDevice> = emptyList(),
    val measurements: List<Measurement> = emptyList(),
    val notebookEntries: List<NotebookEntry> = emptyList(),
    // Состояния диалога поиска приборов и скачивания снимка памяти:
    val isDiscoveryDialogVisible: Boolean = false,
    val discoveryStatusText: String = "🔍 Поиск приборов...",
    val isDiscoveryProgressBarVisible: Boolean = true,
    val discoveredDevicesList: List<DiscoveredDeviceItem> = emptyList(),
    val isDownloadingSnapshot: Boolean = false,
    val snapshotBytesReceived: Int = 0,
    val snapshotDialogTitle: String = "Скачивание снимка памяти",
    val snapshotTotalBytes: Int = 34816
)
