/*
 * Hosts the service menu screen in Compose and wires its callbacks to actions. Snapshot, history
 * and measurement requests are not run here: each one puts an ACTION extra on a result Intent,
 * sets RESULT_OK and finishes, so the calling activity acts on it. Saved snapshots are listed and
 * deleted through SnapshotManager, or sent through one of its share helpers chosen by index.
 * Importing reads and parses a snapshot file on the IO dispatcher, can filter the records, passes
 * each one to MainViewModel.saveMeasurement, and reports the result in a Snackbar on the UI
 * thread.
 */
package com.example.clever_2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.example.clever_2.core.domain.usecase.SaveMeasurementUseCase
import com.example.clever_2.core.protocol.HistoryDumpParser
import com.example.clever_2.ui.theme.CleverTheme
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Экран сервис-меню: снимок, история, работа с сохранёнными снимками.
 */
@AndroidEntryPoint
class ServiceActivity : Hilt_ServiceActivity() {

    @Inject
    lateinit var saveMeasurementUseCase: SaveMeasurementUseCase

    // Saves each record to the database and the notebook, as the history download does.
    private val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Defaults to false when the launching Intent lacks this extra; the value is read once and
        // passed to the screen as isDeviceConnected.
        val isConnected = intent.getBooleanExtra("IS_DEVICE_CONNECTED", false)

        setContent {
            CleverTheme {
                ServiceScreen(
                    isDeviceConnected = isConnected,
                    onBackClick = { finish() },
                    onStartSnapshot = {
                        Intent().apply {
                            putExtra("ACTION", "START_SNAPSHOT")
                            // Inside apply, this is the new Intent, so it becomes the result
                            // payload; setResult must run before finish, or the caller never
                            // receives the ACTION value.
                            setResult(RESULT_OK, this)
                            finish()
                        }
                    },
                    onStartHistory = {
                        Intent().apply {
                            putExtra("ACTION", "START_HISTORY")
                            setResult(RESULT_OK, this)
                            finish()
                        }
                    },
                    onStartMeasurement = {
                        Intent().apply {
                            putExtra("ACTION", "NAVIGATE_DEVICES_TAB")
                            setResult(RESULT_OK, this)
                            finish()
                        }
                    },
                    onExtractSnapshotMeasurements = { meta, skipWater ->
                        extractSnapshotMeasurements(meta, skipWater)
                    },
                    onSendSnapshotMeta = { meta, optionIndex ->
                        sendSnapshotMeta(meta, optionIndex)
                    },
                    onGetSavedSnapshots = {
                        SnapshotManager.getSavedSnapshots(this@ServiceActivity)
                    },
                    onDeleteSnapshot = { meta ->
                        SnapshotManager.deleteSnapshot(this@ServiceActivity, meta.fileName)
                    }
                )
            }
        }
    }

    private fun extractSnapshotMeasurements(
        meta: SnapshotManager.SnapshotMeta,
        skipWater: Boolean
    ) {
        val viewModel = mainViewModel // made here, on the main thread
        // The file read and parsing run off the main thread in lifecycleScope, so the work is tied
        // to this activity's lifecycle.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val snapDir = File(filesDir, "snapshots")
                val file = File(snapDir, meta.fileName)
                // The file is looked up as filesDir/snapshots/<fileName>; if it is missing, the
                // import ends silently with no message.
                if (!file.exists()) return@launch
                val payload = file.readBytes()
                
                val parsedAll = HistoryDumpParser.parseMeasurementsFromDump(payload, meta.deviceId)
                // Without fat readings a record is treated as water and skipped
                val filtered = if (skipWater) {
                    // A null fat value counts as 0.0. For example, fat null or 0.05 is dropped and
                    // fat 0.1 is kept.
                    parsedAll.filter { (it.fat ?: 0.0) >= 0.1 }
                } else {
                    parsedAll
                }

                // This empty case covers both a dump with no parsed records and one where every
                // record was filtered out; nothing is saved then.
                if (filtered.isEmpty()) {
                    // A Snackbar must be shown on the main thread, and a missing content view just
                    // skips the message.
                    runOnUiThread {
                        window.decorView.findViewById<android.view.View>(android.R.id.content)?.let { view ->
                            com.google.android.material.snackbar.Snackbar.make(
                                view,
                                "В снимке нет подходящих измерений",
                                com.google.android.material.snackbar.Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                    return@launch
                }

                filtered.forEach { m ->
                    viewModel.saveMeasurement(m)
                }

                // For example, 10 parsed and 7 kept gives 3 skipped and the "пропущено воды" text.
                // With skipWater off, the count is always 0, so the plain import message is used.
                val skippedCount = parsedAll.size - filtered.size
                val msg = if (skipWater && skippedCount > 0) {
                    "Импортировано: ${filtered.size} (пропущено воды: $skippedCount)"
                } else {
                    "Импортировано ${filtered.size} измерений в Блокнот!"
                }

                runOnUiThread {
                    window.decorView.findViewById<android.view.View>(android.R.id.content)?.let { view ->
                        com.google.android.material.snackbar.Snackbar.make(
                            view,
                            msg,
                            com.google.android.material.snackbar.Snackbar.LENGTH_LONG
                        ).show()
                    }
                }

            } catch (e: Exception) {
                // A failure is logged and shown; records saved before it stay saved.
                Log.e("ServiceActivity", "Error extracting measurements from snapshot", e)
                // The text uses e.message, which can be null for some exceptions, and then the
                // message shows "null".
                runOnUiThread {
                    window.decorView.findViewById<android.view.View>(android.R.id.content)?.let { view ->
                        com.google.android.material.snackbar.Snackbar.make(view, "Ошибка импорта: ${e.message}", com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

        private fun sendSnapshotMeta(meta: SnapshotManager.SnapshotMeta, optionIndex: Int) {
        // Each index from 0 to 4 picks one SnapshotManager sender. Any other value matches no
        // branch and does nothing, because this when has no else.
        when (optionIndex) {
            0 -> SnapshotManager.sendTelegramBiomer(this, meta)
            1 -> SnapshotManager.sendWhatsAppBiomer(this, meta)
            2 -> SnapshotManager.sendMaxBiomer(this, meta)
            3 -> SnapshotManager.sendEmailBiomer(this, meta)
            4 -> SnapshotManager.shareSnapshotGeneral(this, meta)
        }
    }
}
