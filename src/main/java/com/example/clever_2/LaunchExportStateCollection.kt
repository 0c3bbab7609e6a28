/*
 * Starts a coroutine in the given scope that mirrors the view model's export state in the UI.
 * Loading disables the share button and shows a progress toast. Success re-enables the button,
 * shares the file and resets the state. Error re-enables the button, shows the exception message
 * and resets the state. All other states are ignored.
 */
package com.example.clever_2

import android.widget.ImageButton
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal fun AnalyticsActivity.launchExportStateCollection(
    scope: CoroutineScope,
    btnShare: ImageButton
) {
    scope.launch {
        viewModel.exportState.collectLatest { state ->
            when (state) {
                is AnalyticsViewModel.ExportState.Loading -> {
                    btnShare.isEnabled = false
                    Toast.makeText(
                        this@launchExportStateCollection,
                        "Генерация отчёта...",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                is AnalyticsViewModel.ExportState.Success -> {
                    btnShare.isEnabled = true
                    shareFile(state.file)
                    // Resetting moves the state off Success, so the same result is not handled as
                    // a fresh Success again.
                    viewModel.resetExportState()
                }
                is AnalyticsViewModel.ExportState.Error -> {
                    btnShare.isEnabled = true
                    Toast.makeText(
                        this@launchExportStateCollection,
                        "Ошибка: ${state.exception.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    // Resetting clears the error in the same way, so the message is not shown
                    // again.
                    viewModel.resetExportState()
                }
                else -> {}
            }
        }
    }
}
