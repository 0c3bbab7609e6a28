/*
 * Renders the devices tab: a header card for the current device, an optional ID field, a connect
 * button and a swipeable list of saved devices. All displayed data comes from MainUiState, and
 * every user action leaves through a callback. The only local state is the device waiting for
 * delete confirmation, which controls the dialog. The header card and connect button report their
 * on-screen bounds to OnboardingState so onboarding steps can point at them. KleverConnectButton
 * works out its look from isConnecting and the wording of connectButtonText.
 */
package com.example.clever_2.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.ui.onboarding.OnboardingState
import com.example.clever_2.ui.onboarding.OnboardingStep
import com.example.clever_2.ui.theme.BrandBlueContainer
import com.example.clever_2.ui.theme.CleverTheme
import com.example.clever_2.ui.theme.HardwareConnectedGreen
import com.example.clever_2.ui.theme.HardwareConnectingText
import com.example.clever_2.ui.theme.HardwareConnectingYellow

/**
 * Reads MainUiState and passes each user action through the supplied callbacks. The callback
 * defaults do nothing, so previews and partial callers still compile. verificationStatus is called
 * once per list row each time that row composes, so it should be cheap.
 */
@Composable
fun DevicesTab(
    uiState: MainUiState,
    modifier: Modifier = Modifier,
    onCardClick: () -> Unit = {},
    onConnectClick: () -> Unit = {},
    onIdChange: (String) -> Unit = {},
    onScanClick: () -> Unit = {},
    onDeviceClick: (KnownDevice) -> Unit = {},
    onDeleteConfirm: (KnownDevice) -> Unit = {},
    verificationStatus: (KnownDevice) -> String = { "" },
    onVerifyClick: (KnownDevice) -> Unit = {},
    onboardingState: OnboardingState? = null,
    onDeviceLongClick: (KnownDevice) -> Unit = {}
) {
    // Holds the device awaiting confirmation, and null means no dialog. Both the swipe gesture and
    // the row's delete icon set it, and only the dialog's confirm button calls onDeleteConfirm, so
    // nothing is removed without explicit confirmation. It is held with remember only, so it is
    // lost if the tab leaves composition.
    var pendingDelete by remember { mutableStateOf<KnownDevice?>(null) }
    // Tapping outside, pressing back or choosing Cancel all clear the marker without any callback.
    // Confirm calls onDeleteConfirm first and then clears the marker, so the dialog closes after
    // the delete is requested.
    pendingDelete?.let { device ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Удалить прибор?") },
            text = { Text("Удалить ${device.name} (ID: ${device.id}) из списка сохраненных?") },
            confirmButton = {
                TextButton(onClick = { onDeleteConfirm(device); pendingDelete = null }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Отмена") }
            }
        )
    }

    Column(modifier = modifier.fillMaxSize().padding(16.dp)) {
        // Tapping the header card calls onCardClick. Each time the card is placed, its bounds in
        // root coordinates are handed to onboardingState for the DEVICE_CARD step, together with
        // the 24.dp corner radius that matches its shape. When onboardingState is null the call is
        // skipped.
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onCardClick() }
                .onGloballyPositioned { coordinates ->
                    onboardingState?.setTargetGeometry(
                        OnboardingStep.DEVICE_CARD,
                        Rect(coordinates.positionInRoot(), Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat())),
                        24.dp
                    )
                },
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = BrandBlueContainer)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets a long name take the leftover width while the signal label
                    // keeps its natural size at the right end.
                    Text(
                        text = uiState.deviceName,
                        modifier = Modifier.weight(1f),
                        color = uiState.deviceNameColor,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // An empty rssiText hides the signal label entirely instead of leaving an 8.dp
                    // gap. The label uses the same colour as the name.
                    if (uiState.rssiText.isNotEmpty()) {
                        Text(
                            text = uiState.rssiText,
                            modifier = Modifier.padding(start = 8.dp),
                            color = uiState.deviceNameColor,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    uiState.deviceMacOrHint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // The field's text is owned by uiState, so onIdChange must write back to
        // currentDeviceIdInput or typing shows nothing. KeyboardType.Number only chooses the
        // keyboard, and onValueChange still receives whatever text is entered.
        AnimatedVisibility(visible = uiState.isIdInputVisible) {
            Column {
                OutlinedTextField(
                    value = uiState.currentDeviceIdInput,
                    onValueChange = onIdChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ID прибора") },
                    placeholder = { Text("Введите ID") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(16.dp),
                    singleLine = true
                )
                Spacer(Modifier.height(12.dp))
            }
        }

        // The button also stays shown while onboarding runs, even when isConnectButtonVisible is
        // false, so the CONNECT_BUTTON step always has a laid-out target to measure.
        AnimatedVisibility(visible = uiState.isConnectButtonVisible || uiState.showOnboarding) {
            KleverConnectButton(uiState = uiState, onConnectClick = onConnectClick, onboardingState = onboardingState)
        }

        Spacer(Modifier.height(16.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("РАНЕЕ ПОДКЛЮЧЕННЫЕ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            OutlinedButton(onClick = onScanClick, modifier = Modifier.height(36.dp), shape = RoundedCornerShape(20.dp)) {
                Icon(Icons.Default.Search, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Сканировать", style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(8.dp))

        // When there are no saved devices, a hint text replaces the list.
        if (uiState.knownDevices.isEmpty()) {
            Text("📡 Нет сохранённых приборов\n\nПодключите прибор через Bluetooth или USB, и он появится здесь автоматически",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys combine MAC and index, so two entries with the same MAC still get distinct
                // keys. Because the index is part of the key, removing an entry changes the keys
                // of every entry after it, and their remembered swipe state starts fresh.
                items(
                    count = uiState.knownDevices.size,
                    key = { i -> "${uiState.knownDevices[i].mac}_$i" }
                ) { i ->
                    val device = uiState.knownDevices[i]
                    // confirmValueChange always returns false, so the row never settles in the
                    // dismissed position and snaps back. An end-to-start swipe only records the
                    // device for the dialog. A drag must pass half the row width (total * 0.5f) to
                    // count; on a 400 px row that is 200 px.
                    val dismissState = rememberSwipeToDismissBoxState(
                        confirmValueChange = { value ->
                            if (value == SwipeToDismissBoxValue.EndToStart) pendingDelete = device
                            // The item stays in place; removal goes through the confirmation dialog
                            return@rememberSwipeToDismissBoxState false
                        },
                        positionalThreshold = { total -> total * 0.5f }
                    )
                    // Only right-to-left dismissal is enabled, matching the single direction
                    // handled in confirmValueChange. The red background with a right-aligned bin
                    // icon shows behind the row while it is dragged.
                    SwipeToDismissBox(
                        state = dismissState,
                        backgroundContent = {
                            Box(
                                modifier = Modifier.fillMaxSize().background(Color(0xFFD32F2F)),
                                contentAlignment = Alignment.CenterEnd
                            ) { Icon(Icons.Default.Delete, null, tint = Color.White, modifier = Modifier.padding(end = 20.dp)) }
                        },
                        enableDismissFromStartToEnd = false,
                        enableDismissFromEndToStart = true
                    ) {
                        // Taps, long presses and verify taps go straight to the parent callbacks
                        // with this device. The delete icon takes the same confirmation path as
                        // the swipe.
                        KnownDeviceItem(
                            device = device,
                            verificationStatus = verificationStatus(device),
                            onClick = { onDeviceClick(device) },
                            onDeleteClick = { pendingDelete = device },
                            onVerifyClick = { onVerifyClick(device) },
                            onLongClick = { onDeviceLongClick(device) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one saved-device card with the name and ID, a delete icon, and a verification line with a
 * verify icon. It holds no state. combinedClickable on the card sends short taps to onClick and
 * long presses to onLongClick.
 */
@Composable
fun KnownDeviceItem(
    device: KnownDevice,
    verificationStatus: String,
    onClick: () -> Unit = {},
    onDeleteClick: () -> Unit = {},
    onVerifyClick: () -> Unit = {},
    onLongClick: () -> Unit = {}
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).combinedClickable(onClick = onClick, onLongClick = onLongClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // Virtual devices get a suffix on the name. Their second line adds a note that
                    // the MAC was entered by hand, while other devices show the ID only.
                    Text(
                        if (device.isVirtual) "${device.name} (вирт.)" else device.name,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (device.isVirtual) "ID: ${device.id} • MAC: Ручной ввод" else "ID: ${device.id}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                IconButton(onClick = onDeleteClick) {
                    Icon(Icons.Default.Delete, "Удалить", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // An empty status string shows a fixed "not checked" text for the Arshin registry.
                // Any non-empty string is shown exactly as given.
                Text(
                    verificationStatus.ifEmpty { "ФГИС Аршин: не проверялось" },
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
                IconButton(onClick = onVerifyClick) {
                    Icon(Icons.Default.QrCodeScanner, "Проверить в Аршин", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/**
 * Picks one of four looks: connecting, connected, ready to read, or idle. Connected and ready are
 * recognised only by matching words in connectButtonText, so the wording set elsewhere must keep
 * those words. The label drawn is a fixed uppercase text for each look, not connectButtonText
 * itself.
 */
@Composable
fun KleverConnectButton(uiState: MainUiState, onConnectClick: () -> Unit, modifier: Modifier = Modifier, onboardingState: OnboardingState? = null) {
    val isConnecting = uiState.isConnecting
    // Counts as connected when the text contains "Отключить" anywhere or equals "Стоп" exactly.
    // Case matters for both of these checks, unlike the ready check below.
    val isConnected = uiState.connectButtonText.contains("Отключить") || uiState.connectButtonText == "Стоп"
    // The ready label is "Получить показатели"; the match ignores case.
    val isReadyState = uiState.connectButtonText.contains("Показатели", ignoreCase = true)

    // isConnecting wins over the text checks, so a connected-looking label still turns yellow
    // while connecting. The ready look shares the primary colour with idle.
    val containerColor = when {
        isConnecting -> HardwareConnectingYellow
        isConnected -> HardwareConnectedGreen
        else -> MaterialTheme.colorScheme.primary
    }
    // Only the connecting look uses dark text on yellow. Every other look uses white.
    val contentColor = if (isConnecting) HardwareConnectingText else Color.White

    // The disabled colours are the same state colours at 60% alpha, so a disabled button still
    // shows which state it is in. Its bounds go to onboardingState for CONNECT_BUTTON with the
    // 28.dp radius that matches its shape.
    Button(
        onClick = onConnectClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 58.dp)
            .onGloballyPositioned { coordinates ->
                onboardingState?.setTargetGeometry(
                    OnboardingStep.CONNECT_BUTTON,
                    Rect(coordinates.positionInRoot(), Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat())),
                    28.dp
                )
            },
        enabled = uiState.isConnectButtonEnabled,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor.copy(alpha = 0.6f),
            disabledContentColor = contentColor.copy(alpha = 0.6f)
        ),
        contentPadding = PaddingValues(16.dp, 8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.padding(vertical = 2.dp)
        ) {
            // The branches follow the same order as the colour choice: connecting, then connected,
            // then ready, then idle. For example, "Получить показатели" with isConnecting false
            // fails both connected checks and matches "Показатели" ignoring case. It therefore
            // draws the play icon with "ПОЛУЧИТЬ ПОКАЗАТЕЛИ".
            if (isConnecting) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = HardwareConnectingText, strokeWidth = 2.5.dp)
                Spacer(Modifier.width(12.dp))
                Text("ИДЕТ СОЕДИНЕНИЕ...", color = HardwareConnectingText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            } else if (isConnected) {
                Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(24.dp), tint = Color.White)
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text("ПРИБОР ГОТОВ К РАБОТЕ", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Нажмите, чтобы отключить", color = Color.White.copy(alpha = 0.9f), fontSize = 11.sp, fontWeight = FontWeight.Normal)
                }
            } else if (isReadyState) {
                Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(24.dp), tint = Color.White)
                Spacer(Modifier.width(10.dp))
                Text("ПОЛУЧИТЬ ПОКАЗАТЕЛИ", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            } else {
                Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(24.dp), tint = Color.White)
                Spacer(Modifier.width(10.dp))
                Text("ПОДКЛЮЧИТЬ ПРИБОР", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun KleverConnectButtonDisconnectedPreview() {
    // "Подключить прибор" matches neither text check, so the idle branch is drawn in the primary
    // colour.
    CleverTheme(darkTheme = false) {
        KleverConnectButton(
            uiState = MainUiState(connectButtonText = "Подключить прибор", isConnectButtonVisible = true, isConnectButtonEnabled = true),
            onConnectClick = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun KleverConnectButtonConnectingPreview() {
    // isConnecting set to true overrides the idle text, giving the yellow look with a spinner.
    CleverTheme(darkTheme = false) {
        KleverConnectButton(
            uiState = MainUiState(connectButtonText = "Подключить прибор", isConnecting = true),
            onConnectClick = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun KleverConnectButtonConnectedPreview() {
    // The text matches only the ready check, so this preview draws the ready look in the primary
    // colour, not the green connected look. readingDisplay is never read by the button.
    CleverTheme(darkTheme = true) {
        KleverConnectButton(
            uiState = MainUiState(connectButtonText = "Получить показатели", isConnectButtonEnabled = true, readingDisplay = "Результат: 0021"),
            onConnectClick = {}
        )
    }
}
