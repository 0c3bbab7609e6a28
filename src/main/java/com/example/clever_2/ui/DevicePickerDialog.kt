/*
 * Shows a modal dialog for choosing a Bluetooth device during discovery, drawn entirely from the
 * MainUiState passed in. A status line and an optional progress bar sit above either a hint text,
 * when nothing has been found, or a scrollable list of found devices. Tapping a row passes that
 * entry's device to onDevicePicked, while a back press, an outside tap or the Cancel button call
 * onDismiss. The dialog keeps no state of its own and redraws whenever the caller supplies a new
 * uiState.
 */
package com.example.clever_2.ui

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Picking a device does not call onDismiss here, so closing the dialog after a pick is left to the
 * caller's handling of onDevicePicked or of uiState.
 */
@Composable
fun DevicePickerDialog(
    uiState: MainUiState,
    onDismiss: () -> Unit,
    onDevicePicked: (BluetoothDevice) -> Unit
) {
    // onDismissRequest and the Cancel button share the same onDismiss callback, so both ways of
    // leaving the dialog behave alike.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "Поиск устройств 📡") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Выводим текстовый статус поиска
                Text(
                    text = uiState.discoveryStatusText,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 8.dp)
                )

                // Прогресс-бар показывается по флагу состояния
                if (uiState.isDiscoveryProgressBarVisible) {
                    // No progress value is passed, so the bar is indeterminate and only signals
                    // that discovery is running.
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                    )
                }

                // The hint appears whenever the list is empty, even if discovery has already
                // stopped, because it does not check the progress flag.
                if (uiState.discoveredDevicesList.isEmpty()) {
                    Text(
                        text = "Поиск активных приборов... Не видите свой? Убедитесь, что он включен.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                } else {
                    // heightIn caps the list at 300dp, so a long result list scrolls inside the
                    // dialog instead of stretching it off screen.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 300.dp)
                    ) {
                        // Items have no key, so rows are tracked by position. Because clickable is
                        // applied before padding, the padded area of each row is also tappable.
                        items(uiState.discoveredDevicesList) { item ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onDevicePicked(item.device) }
                                    .padding(vertical = 12.dp, horizontal = 4.dp)
                            ) {
                                Text(
                                    text = "📡 ${item.translatedName}",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 16.sp
                                )
                                // Only isBiomer entries show their MAC. For example, with percent
                                // 72, a non-Biomer entry reads "Сигнал: 72%".
                                Text(
                                    text = if (item.isBiomer) {
                                        "MAC: ${item.mac} | Сигнал: ${item.percent}%"
                                    } else {
                                        "Сигнал: ${item.percent}%"
                                    },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // confirmButton is empty, so Cancel is the dialog's only button.
                Text("Отмена")
            }
        }
    )
}
