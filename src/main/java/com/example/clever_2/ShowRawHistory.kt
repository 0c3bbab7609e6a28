/*
 * Lists history records in a dialog, one row per record, and tapping a row copies that row's text
 * to the clipboard; if there are no records, a snackbar is shown instead and no dialog opens.
 */
package com.example.clever_2

import androidx.appcompat.app.AlertDialog

import com.example.clever_2.core.database.HistoryRecordEntity
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun MainActivity.showRawHistory(records: List<HistoryRecordEntity>) {
    if (records.isEmpty()) {
        Snackbar.make(window.decorView.findViewById(android.R.id.content), "История замеров пока пуста", Snackbar.LENGTH_LONG).show()
        return
    }
    // Each timestamp is read as epoch milliseconds and formatted day.month.year hour:minute:second
    // in the device locale, followed by the device number, with the raw data on a second line.
    val items = records.map { record ->
        val sdf = SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault())
        val time = sdf.format(Date(record.timestamp))
        "$time | №${record.deviceId}\n${record.rawData}"
    }
    AlertDialog.Builder(this)
        .setTitle("📜 История (последние ${records.size} из 500)")
        .setItems(items.toTypedArray()) { _, which ->
            copyToClipboard("Замер из истории", items[which])
        }
        .setPositiveButton("Закрыть", null)
        .show()
}
