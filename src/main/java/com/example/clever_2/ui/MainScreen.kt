/*
 * Draws the app's root screen from a single MainUiState snapshot and hands every user action to a
 * caller-supplied callback. Modal dialogs for analytics consent, the full privacy policy, the
 * auto-connect prompt and snapshot download progress are composed first, each only while its state
 * field asks for it. A Scaffold follows with a top bar, a three-item bottom navigation and a body
 * picked by selectedTab. One onboarding state object, built with onTabSelected, collects on-screen
 * bounds from the analytics button and the notebook tab. It is also given to DevicesTab and
 * SessionTab and read by the overlay drawn above everything else.
 */
package com.example.clever_2.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.clever_2.PrivacyPolicyDialog
import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.model.NotebookEntry
import com.example.clever_2.Measurement
import com.example.clever_2.ui.onboarding.OnboardingOverlay
import com.example.clever_2.ui.onboarding.OnboardingStep
import com.example.clever_2.ui.onboarding.rememberOnboardingState

/**
 * Stateless apart from the onboarding state and step index. Every callback defaults to a no-op, so
 * a caller wires only what it needs. Dialogs, tab selection and overlay visibility change only
 * when the caller sends a new uiState in response to these callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    uiState: MainUiState,
    modifier: Modifier = Modifier,
    onDeviceAdd: () -> Unit = {},
    onAnalyticsClick: () -> Unit = {},
    onDeviceCardClick: () -> Unit = {},
    onConnectClick: () -> Unit = {},
    onIdChange: (String) -> Unit = {},
    onScanClick: () -> Unit = {},
    onDeviceSelect: (KnownDevice) -> Unit = {},
    onDeviceForget: (KnownDevice) -> Unit = {},
    onTabSelected: (Int) -> Unit = {},
    onTagsClick: () -> Unit = {},
    onSaveToNotebook: () -> Unit = {},
    onDeviceScan: () -> Unit = {},
    onMeasurementCopy: (Measurement) -> Unit = {},
    onMeasurementShare: (Measurement) -> Unit = {},
    onMeasurementDelete: (Measurement) -> Unit = {},
    onMeasurementsAverage: (List<Measurement>) -> Unit = {},
    onMeasurementUngroup: (Measurement) -> Unit = {},
    onSampleNumberChange: (Measurement, String) -> Unit = { _, _ -> },
    onMeasurementTagsChange: (Measurement, String?) -> Unit = { _, _ -> },
    onMeasurementEditTags: (Measurement) -> Unit = {},
    onEntryCopy: (NotebookEntry) -> Unit = {},
    onEntryShare: (NotebookEntry) -> Unit = {},
    onEntryDelete: (NotebookEntry) -> Unit = {},
    onEntryTagsChange: (NotebookEntry, String?) -> Unit = { _, _ -> },
    onEntryEditTags: (NotebookEntry) -> Unit = {},
    onEntryCommentChange: (NotebookEntry, String) -> Unit = { _, _ -> },
    onLoadDemoEntries: () -> Unit = {},
    verificationStatus: (KnownDevice) -> String = { "" },
    onDeviceVerify: (KnownDevice) -> Unit = {},
    onDeviceMenu: (KnownDevice) -> Unit = {},
    // callbacks диалога выкачки снимка
    onSnapshotRetry: () -> Unit = {},
    onSnapshotCancel: () -> Unit = {},
    // диалог запроса автоподключения
    onAutoConnectConfirm: () -> Unit = {},
    onAutoConnectDismiss: () -> Unit = {},
    // интерактивный онбординг
    onOnboardingSkip: () -> Unit = {},
    // диалоги согласия и политики конфиденциальности
    onAnalyticsConsent: (Boolean) -> Unit = {},
    onShowFullPolicy: () -> Unit = {},
    onPolicyDismiss: () -> Unit = {},
) {
    // состояние интерактивного онбординга (геометрия целей)
    val onboardingState = rememberOnboardingState(onTabSelected)
    // Current onboarding step, starting at 0 and changed only by OnboardingOverlay through
    // onStepChanged. It is held with remember, not rememberSaveable, so it survives recomposition
    // but not a configuration change. Nothing resets it when showOnboarding goes false, so showing
    // the overlay again in the same composition resumes at the last step.
    var onboardingStep by remember { mutableStateOf(0) }

    // диалог согласия на аналитику / полной политики конфиденциальности
    if (uiState.showAnalyticsConsentDialog) {
        // Stays on screen as long as showAnalyticsConsentDialog is true. Closing it depends on the
        // caller clearing that flag after onAnalyticsConsent receives the user's choice.
        PrivacyPolicyDialog.ConsentDialog(
            onResult = onAnalyticsConsent,
            onShowFullPolicy = onShowFullPolicy
        )
    }
    // Checked independently of the consent flag, so if both flags are true both dialogs are
    // composed at once.
    if (uiState.showFullPrivacyDialog) {
        PrivacyPolicyDialog.FullPolicyDialog(onDismiss = onPolicyDismiss)
    }

    // диалог-подтверждение автоподключения: показывается, пока задан autoConnectPromptText
    uiState.autoConnectPromptText?.let { promptText ->
        AlertDialog(
            onDismissRequest = onAutoConnectDismiss,
            confirmButton = {
                TextButton(onClick = onAutoConnectConfirm) { Text("Обновить") }
            },
            dismissButton = {
                TextButton(onClick = onAutoConnectDismiss) { Text("Отмена") }
            },
            title = { Text("Обновление данных") },
            text = { Text(promptText) }
        )
    }

    // диалог прогресса выкачки снимка: показывается, пока isDownloadingSnapshot=true
    if (uiState.isDownloadingSnapshot) {
        // Expected snapshot size in bytes, taken as is from state; it is used both as the divisor
        // and in the "received / total" text.
        val total = uiState.snapshotTotalBytes
        // Progress is only computed once bytes have arrived, and it is clamped to 0..1. Example:
        // 512 of 2048 gives 0.25. Receiving more than total clamps to 1. With total 0 and any
        // bytes received, float division gives +Infinity, which also clamps to 1.
        val progress = if (uiState.snapshotBytesReceived > 0) {
            (uiState.snapshotBytesReceived.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        } else {
            // No bytes yet means progress stays 0, which selects the waiting text and the
            // indeterminate bar below.
            0f
        }
        // toInt truncates rather than rounds, so 0.999 shows as 99% and 100% appears only when
        // progress reaches exactly 1.
        val percent = (progress * 100).toInt()
        // Back press or an outside tap calls onSnapshotCancel, the same as the Cancel button, so
        // every way out of this dialog goes through one callback.
        AlertDialog(
            onDismissRequest = onSnapshotCancel,
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This spinner is always indeterminate and runs for the whole download;
                    // measured progress is shown only by the linear bar.
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.5.dp
                    )
                    Spacer(Modifier.width(12.dp))
                    // The title comes from state, so the caller controls what the download is
                    // called.
                    Text(uiState.snapshotDialogTitle)
                }
            },
            text = {
                Column {
                    // Exactly zero received bytes counts as "no response yet" and shows the
                    // service-mode hint instead of byte counts.
                    if (uiState.snapshotBytesReceived == 0) {
                        Text(
                            "Ожидание отклика от прибора...\n\n" +
                            "💡 Убедитесь, что прибор включен в сервисном режиме " +
                            "(на экране номер прибора)."
                        )
                    } else {
                        // Shows the raw received count, the total and the truncated percent, for
                        // example "512 / 2048 байт (25%)".
                        Text(
                            "Идёт считывание данных прибора...\n\n" +
                            "Принято: ${uiState.snapshotBytesReceived} / $total байт ($percent%)"
                        )
                    }
                    // Separates the message from the progress bar.
                    Spacer(Modifier.height(16.dp))
                    // определённый прогресс, когда уже есть принятые байты; иначе — неопределённый
                    if (progress > 0f) {
                        // Determinate bar; the lambda form reads the current progress value for
                        // this composition.
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else {
                        // Indeterminate bar, used while waiting for the first byte.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = onSnapshotCancel) { Text("Отмена") }
            }
        )
    }

    // The outer Box lets the onboarding overlay, composed later as a sibling, draw above the whole
    // Scaffold, including the top and bottom bars.
    Box(modifier = Modifier.fillMaxSize()) {
        // The caller's modifier goes to the Scaffold, while the outer Box always fills the screen.
        Scaffold(
            modifier = modifier,
            topBar = {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // логотип
                            Image(
                                painter = painterResource(com.example.clever_2.R.drawable.logo_biomer),
                                contentDescription = "Логотип АЛЬТАМЕД",
                                modifier = Modifier.height(36.dp)
                            )
                            // Gap between the logo and the connection status dot.
                            Spacer(Modifier.width(12.dp))
                            // индикатор состояния подключения — цветной кружок 12dp,
                            // скрыт, если isStatusDotVisible=false
                            if (uiState.isStatusDotVisible) {
                                // Color comes entirely from state; this composable does not map
                                // connection states to colors.
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(CircleShape)
                                        .background(uiState.statusDotColor)
                                )
                            }
                        }
                    },
                    actions = {
                        if (uiState.selectedTab == 1) {
                            // Only on the session tab (index 1). This calls onDeviceScan, a
                            // separate callback from onScanClick, which goes to DevicesTab.
                            IconButton(onClick = onDeviceScan) {
                                Icon(
                                    imageVector = Icons.Default.Search,
                                    contentDescription = "Поиск устройств"
                                )
                            }
                        }
                        if (uiState.selectedTab == 2) {
                            // Only on the notebook tab (index 2). After each layout pass it
                            // reports its root-relative bounds as the ANALYTICS_BUTTON target.
                            // Example: at (320, 40) with size 48×48 it becomes Rect(320, 40, 368,
                            // 88) with a 24dp corner radius. On other tabs the button is absent,
                            // so it reports nothing.
                            IconButton(
                                onClick = onAnalyticsClick,
                                modifier = Modifier.onGloballyPositioned { coords ->
                                    onboardingState.setTargetGeometry(
                                        OnboardingStep.ANALYTICS_BUTTON,
                                        Rect(
                                            offset = coords.positionInRoot(),
                                            size = Size(
                                                coords.size.width.toFloat(),
                                                coords.size.height.toFloat()
                                            )
                                        ),
                                        cornerRadius = 24.dp
                                    )
                                }
                            ) {
                                // Chart icon for the analytics action.
                                Icon(
                                    imageVector = Icons.Default.BarChart,
                                    contentDescription = "Аналитика записей"
                                )
                            }
                        }
                        IconButton(onClick = onDeviceAdd) {
                            // The add-device action is shown on every tab, after any tab-specific
                            // action.
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = "Добавить устройство"
                            )
                        }
                    }
                )
            },
            bottomBar = {
                NavigationBar {
                    // Tab indices 0, 1 and 2 here must match the when branches below. Selection is
                    // read back from uiState, so a tap changes the highlight only after the caller
                    // updates selectedTab.
                    NavigationBarItem(
                        selected = uiState.selectedTab == 0,
                        onClick = { onTabSelected(0) },
                        icon = { Icon(Icons.Default.Devices, contentDescription = null) },
                        label = { Text("Устройства") }
                    )
                    // Index 1, the session tab.
                    NavigationBarItem(
                        selected = uiState.selectedTab == 1,
                        onClick = { onTabSelected(1) },
                        icon = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
                        label = { Text("Сеанс") }
                    )
                    // Index 2, the notebook tab. Unlike the analytics button, it is always
                    // composed, so it reports its bounds as the NOTEBOOK_TAB target on every
                    // layout pass, using a 16dp corner radius.
                    NavigationBarItem(
                        selected = uiState.selectedTab == 2,
                        onClick = { onTabSelected(2) },
                        icon = { Icon(Icons.Default.MenuBook, contentDescription = null) },
                        modifier = Modifier.onGloballyPositioned { coords ->
                            onboardingState.setTargetGeometry(
                                OnboardingStep.NOTEBOOK_TAB,
                                Rect(
                                    offset = coords.positionInRoot(),
                                    size = Size(
                                        coords.size.width.toFloat(),
                                        coords.size.height.toFloat()
                                    )
                                ),
                                cornerRadius = 16.dp
                            )
                        },
                        label = { Text("Блокнот") }
                    )
                }
            }
        ) { padding ->
            Box(modifier = Modifier.padding(padding)) {
                // Any selectedTab value other than 0, 1 or 2 leaves the content area empty.
                when (uiState.selectedTab) {
                    // The onboarding state is also handed in here. Parameter names differ from
                    // MainScreen's: onDeviceSelect becomes onDeviceClick, onDeviceForget becomes
                    // onDeleteConfirm and onDeviceMenu becomes onDeviceLongClick.
                    0 -> DevicesTab(
                        uiState = uiState,
                        onCardClick = onDeviceCardClick,
                        onConnectClick = onConnectClick,
                        onIdChange = onIdChange,
                        onScanClick = onScanClick,
                        onDeviceClick = onDeviceSelect,
                        onDeleteConfirm = onDeviceForget,
                        verificationStatus = verificationStatus,
                        onVerifyClick = onDeviceVerify,
                        onboardingState = onboardingState,
                        onDeviceLongClick = onDeviceMenu
                    )
                    // Also gets the onboarding state. onMeasurementUngroup is passed as
                    // onOpenDetails, and onSaveToNotebook as onSaveClick.
                    1 -> SessionTab(
                        uiState = uiState,
                        onTagsClick = onTagsClick,
                        onSaveClick = onSaveToNotebook,
                        onCopy = onMeasurementCopy,
                        onShare = onMeasurementShare,
                        onDelete = onMeasurementDelete,
                        onAverage = onMeasurementsAverage,
                        onOpenDetails = onMeasurementUngroup,
                        onSampleNumberChange = onSampleNumberChange,
                        onTagsChange = onMeasurementTagsChange,
                        onEditTags = onMeasurementEditTags,
                        onboardingState = onboardingState
                    )
                    // No onboarding state is passed here; the notebook's onboarding targets come
                    // from the bottom bar and top bar above. onSaveToNotebook is the same callback
                    // SessionTab uses, and onLoadDemoEntries is passed as onCreateFirst.
                    2 -> NotebookTab(
                        uiState = uiState,
                        onSaveToNotebook = onSaveToNotebook,
                        onCopy = onEntryCopy,
                        onShare = onEntryShare,
                        onDelete = onEntryDelete,
                        onSaveTags = onEntryTagsChange,
                        onEditTags = onEntryEditTags,
                        onSaveComment = onEntryCommentChange,
                        onCreateFirst = onLoadDemoEntries
                    )
                }
            }
        }

        // интерактивный онбординг поверх всего UI
        if (uiState.showOnboarding) {
            // Drawn last in the Box so it covers the Scaffold. Finishing calls onOnboardingSkip,
            // and the overlay disappears only once the caller sets showOnboarding to false.
            OnboardingOverlay(
                state = onboardingState,
                stepIndex = onboardingStep,
                onStepChanged = { onboardingStep = it },
                onFinish = onOnboardingSkip
            )
        }
    }
}
