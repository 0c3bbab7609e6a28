/*
 * Shows the service screen and the dialogs it opens, and renders one saved-snapshot card; every
 * device, file and snapshot action is a callback supplied by the caller. All dialog visibility
 * lives in state held by ServiceScreen: one nullable string picks among the snapshot, history and
 * not-connected dialogs, and three nullable snapshot targets open the import, send and delete
 * dialogs. ServiceMetaContent receives those three target states and sets them when its buttons
 * are tapped, and ServiceScreen shows the matching dialog on its next recomposition. Each dialog
 * clears its own state before calling its callback, and the delete dialog then reloads the list.
 */
package com.example.clever_2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.clever_2.ComposableSingletons.ServiceActivityKt as Texts

/** The ways SnapshotManager can send a snapshot, in the order ServiceActivity numbers them. */
private val SEND_OPTIONS = listOf("Telegram", "WhatsApp", "MAX", "Эл. почта", "Другое приложение")

/**
 * The service centre: start a memory snapshot or a history download (only with a connected
 * analyser; otherwise the "not connected" dialog), and the saved snapshots with import, send and
 * delete. Its texts are the ones kept in ComposableSingletons.ServiceActivityKt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServiceScreen(
    isDeviceConnected: Boolean = false,
    onBackClick: () -> Unit = {},
    onStartSnapshot: () -> Unit = {},
    onStartHistory: () -> Unit = {},
    onStartMeasurement: () -> Unit = {},
    onExtractSnapshotMeasurements: (SnapshotManager.SnapshotMeta, Boolean) -> Unit = { _, _ -> },
    onSendSnapshotMeta: (SnapshotManager.SnapshotMeta, Int) -> Unit = { _, _ -> },
    onGetSavedSnapshots: () -> List<SnapshotManager.SnapshotMeta> = { emptyList() },
    onDeleteSnapshot: (SnapshotManager.SnapshotMeta) -> Unit = {}
) {
    // The list is fetched once, when the screen enters composition, and is re-read only after a
    // delete confirmed here.
    var snapshots by remember { mutableStateOf(onGetSavedSnapshots()) }
    // Null means no dialog; only "snapshot", "history" and "notConnected" show one, and any other
    // value shows nothing.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Each of these three states opens its own dialog while non-null, so they do not exclude one
    // another or the string-keyed dialogs.
    val extractMetaTarget = remember { mutableStateOf<SnapshotManager.SnapshotMeta?>(null) }
    val sendMetaTarget = remember { mutableStateOf<SnapshotManager.SnapshotMeta?>(null) }
    val deleteMetaTarget = remember { mutableStateOf<SnapshotManager.SnapshotMeta?>(null) }

    // Each confirm button clears the dialog before calling its callback, so the dialog is already
    // gone if that callback navigates or starts work.
    when (dialog) {
        "snapshot" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = Texts.snapshotTitle,
            text = Texts.snapshotText,
            confirmButton = { Button(onClick = { dialog = null; onStartSnapshot() }, content = Texts.startSnapshotLabel) },
            dismissButton = { TextButton(onClick = { dialog = null }, content = Texts.snapshotCancelLabel) }
        )
        "history" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = Texts.historyTitle,
            text = Texts.historyText,
            confirmButton = { Button(onClick = { dialog = null; onStartHistory() }, content = Texts.startHistoryLabel) },
            dismissButton = { TextButton(onClick = { dialog = null }, content = Texts.historyCancelLabel) }
        )
        "notConnected" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = Texts.notConnectedTitle,
            text = Texts.notConnectedText,
            confirmButton = { Button(onClick = { dialog = null; onStartMeasurement() }, content = Texts.goToConnectionLabel) },
            dismissButton = { TextButton(onClick = { dialog = null }, content = Texts.notConnectedCloseLabel) }
        )
    }

    // skipWater is remembered inside this block, so it leaves composition when the target is
    // cleared and the next import dialog starts ticked again.
    extractMetaTarget.value?.let { meta ->
        var skipWater by remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { extractMetaTarget.value = null },
            title = Texts.importTitle,
            text = {
                Column {
                    // The title line shows the snapshot's deviceId and its formatted timestamp.
                    Text("Снимок №${meta.deviceId} от ${meta.timestampFormatted}")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = skipWater, onCheckedChange = { skipWater = it })
                        // The ticked state is passed unchanged as the Boolean argument of
                        // onExtractSnapshotMeasurements.
                        Text("Пропускать промывку/воду (Жир < 0.1%)")
                    }
                }
            },
            confirmButton = {
                Button(onClick = { extractMetaTarget.value = null; onExtractSnapshotMeasurements(meta, skipWater) }, content = Texts.importLabel)
            },
            dismissButton = { TextButton(onClick = { extractMetaTarget.value = null }, content = Texts.importCancelLabel) }
        )
    }

    // The send dialog has one button per send option and no confirm action; the close button only
    // dismisses it.
    sendMetaTarget.value?.let { meta ->
        AlertDialog(
            onDismissRequest = { sendMetaTarget.value = null },
            title = Texts.sendTitle,
            text = {
                Column {
                    // The option's position is the Int passed on, so tapping the fourth label
                    // calls onSendSnapshotMeta(meta, 3); reordering SEND_OPTIONS changes what
                    // every index means.
                    SEND_OPTIONS.forEachIndexed { index, label ->
                        TextButton(onClick = { sendMetaTarget.value = null; onSendSnapshotMeta(meta, index) }) { Text(label) }
                    }
                }
            },
            confirmButton = Texts.emptySlot,
            dismissButton = { TextButton(onClick = { sendMetaTarget.value = null }, content = Texts.sendCloseLabel) }
        )
    }

    // Confirming deletes first and re-reads the list afterwards, so the refreshed list no longer
    // holds the removed snapshot.
    deleteMetaTarget.value?.let { meta ->
        AlertDialog(
            onDismissRequest = { deleteMetaTarget.value = null },
            title = Texts.deleteTitle,
            text = { Text(meta.fileName) },
            confirmButton = {
                TextButton(onClick = {
                    deleteMetaTarget.value = null
                    onDeleteSnapshot(meta)
                    snapshots = onGetSavedSnapshots()
                }, content = Texts.deleteConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { deleteMetaTarget.value = null }, content = Texts.deleteCancelLabel) }
        )
    }

    // The dialogs above are composed before the Scaffold, outside its content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = Texts.screenTitle,
                navigationIcon = { IconButton(onClick = onBackClick, content = Texts.backIcon) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The connection flag is checked at tap time, so a disconnected device opens the
            // not-connected dialog, whose confirm button calls onStartMeasurement instead.
            Button(
                onClick = { dialog = if (isDeviceConnected) "snapshot" else "notConnected" },
                modifier = Modifier.fillMaxWidth()
            ) { Texts.snapshotTitle() }
            // Downloading history is gated on the same connection flag as the snapshot button.
            OutlinedButton(
                onClick = { dialog = if (isDeviceConnected) "history" else "notConnected" },
                modifier = Modifier.fillMaxWidth()
            ) { Texts.historyTitle() }
            // Adds extra space between the action buttons and the saved-snapshot section, on top
            // of the column's 8 dp spacing.
            Spacer(Modifier.height(8.dp))
            Text("Сохранённые снимки памяти", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // An empty list shows a placeholder text instead of an empty LazyColumn.
            if (snapshots.isEmpty()) {
                Column(content = Texts.noSnapshotsText)
            } else {
                // Items are addressed by position only, with no stable keys.
                LazyColumn {
                    // ServiceScreenItem is built from the list and the three target states, then
                    // invoked with the item scope and the row index.
                    items(snapshots.size) { index ->
                        ServiceScreenItem(snapshots, extractMetaTarget, sendMetaTarget, deleteMetaTarget)(this, index)
                    }
                }
            }
        }
    }
}

/** A saved snapshot's device, date and file, with its import, send and delete buttons. */
@Composable
fun ServiceMetaContent(
    meta: SnapshotManager.SnapshotMeta,
    extractMetaTarget: MutableState<SnapshotManager.SnapshotMeta?>,
    sendMetaTarget: MutableState<SnapshotManager.SnapshotMeta?>,
    deleteMetaTarget: MutableState<SnapshotManager.SnapshotMeta?>
) {
    // Tapping a button only sets a target state; the dialogs and the callbacks they lead to belong
    // to ServiceScreen.
    Column(modifier = Modifier.padding(12.dp)) {
        Text("Прибор №${meta.deviceId}", fontWeight = FontWeight.Bold)
        Text(meta.timestampFormatted, style = MaterialTheme.typography.bodySmall)
        Text(meta.fileName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The two text buttons and the delete icon sit in one row, spaced 8 dp apart.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Setting this target opens ServiceScreen's import dialog for this snapshot.
            OutlinedButton(onClick = { extractMetaTarget.value = meta }, content = Texts.importButtonContent)
            // Setting this target opens the send-options dialog for this snapshot.
            OutlinedButton(onClick = { sendMetaTarget.value = meta }, content = Texts.sendButtonContent)
            // Setting this target opens the delete confirmation, which shows the file name.
            IconButton(onClick = { deleteMetaTarget.value = meta }, content = Texts.deleteIcon)
        }
    }
}
