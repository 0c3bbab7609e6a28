/*
 * Keeps the activity's list of nearby Bluetooth devices in step with scan results and shows a
 * picker dialog over that list. Scan results enter through updateDiscoveryList, which matches
 * entries by address. discoveredDevices and deviceNames share indices, while devicePercents and
 * deviceLastSeen are keyed by address. A maintenance runnable reposts itself on the activity's
 * handler every 10 seconds, drops entries not seen for 35 seconds and restarts discovery.
 * showDevicePicker clears the shared lists and pauses auto-scan, then builds a dialog around a
 * DevicePickerAdapter that reads those lists through lambdas, and it resumes auto-scan when the
 * dialog is dismissed.
 */
package com.example.clever_2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivityDiscovery(private val activity: MainActivity) {

    // Вспомогательная сущность для поддержки списка
    internal val discoveryMaintenanceRunnable = object : Runnable {
        override fun run() {
            // The runnable reposts itself unconditionally at its end, so a single post starts an
            // endless 10-second cycle.
            val now = System.currentTimeMillis()
            val toRemoveIndices = mutableListOf<Int>()

            // Устройство считается "устаревшим", если его не было видно 35 секунд.
            val STALE_THRESHOLD = 35000L 

            synchronized(activity.discoveredDevices) {
                // 1. Ищем устаревшие записи и помечаем их на удаление
                for (i in activity.discoveredDevices.indices) {
                    val device = activity.discoveredDevices[i]
                    // An address with no recorded sighting counts as seen at time 0, so it is
                    // always older than the threshold and is removed on the first pass.
                    val lastSeen = activity.deviceLastSeen[device.address] ?: 0L
                    
                    // Example: seen at 100000 and checked at 136000 gives 36000, which is greater
                    // than 35000, so the entry is marked for removal.
                    if (now - lastSeen > STALE_THRESHOLD) {
                        toRemoveIndices.add(i)
                    }
                }

                // 2. Удаляем их (в обратном порядке, чтобы индексы не поплыли)
                if (toRemoveIndices.isNotEmpty()) {
                    // Removing from the highest index down keeps the lower indices valid; with
                    // marks [1, 3] on four entries, going in ascending order would leave index 3
                    // out of range after the first removal.
                    for (i in toRemoveIndices.reversed()) {
                        val addr = activity.discoveredDevices[i].address
                        activity.discoveredDevices.removeAt(i)
                        // The size check skips the name removal when deviceNames has no entry at
                        // that index, so the removal cannot throw there.
                        if (i < activity.deviceNames.size) {
                            activity.deviceNames.removeAt(i)
                        }
                        activity.devicePercents.remove(addr)
                        activity.deviceLastSeen.remove(addr)
                    }
                    
                    // Финально сообщаем об изменениях в UI
                    activity.runOnUiThread {
                        // Each adapter is notified only when its initialization flag is set, so
                        // this can run before any list UI exists.
                        if (activity.isDeviceListAdapterInitialized) {
                            activity.deviceListAdapter.notifyDataSetChanged()
                        }
                        if (activity.isDevicePickerAdapterInitialized) {
                            activity.devicePickerAdapter.updateItems()
                        }
                    }
                }
            }
            
            // 3. Стартуем/перезапускаем сканирование эфира
            val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = manager.adapter
            // Discovery starts only when Bluetooth is on and not already scanning; a missing
            // permission is logged, and the cycle still reschedules.
            if (adapter != null && adapter.isEnabled && !adapter.isDiscovering) {
                try { adapter.startDiscovery() } catch (e: SecurityException) {
                    android.util.Log.w("MainActivity", "Discovery maintenance: Permission denied", e)
                }
            }
            
            // 4. Запланировать следующий цикл обслуживания через 10 секунд
            activity.handler.postDelayed(this, 10000)
        }
    }


    /**
     * Adds or updates one scan result. The name falls back from the argument to the device's own
     * name and then to a fixed default, passes through getAutoId and translateNameWithId, and gets
     * a second line with a signal label. For example, 50 gives the good-signal label, and 0 or
     * less gives the searching label. An address already listed keeps its slot and only its text
     * is replaced, so this method never adds a second entry for one address.
     */
    fun updateDiscoveryList(
        device: BluetoothDevice,
        percent: Int,
        name: String? = null
    ) {
        val rawName = name ?: device.name ?: "Клевер"
        // A null id becomes an empty string before translation.
        val customId = activity.getAutoId(rawName)?: ""
        val translatedName = activity.translateNameWithId(rawName, customId)

        val status = when {
            percent >= 70 -> "Связь отличная ($percent%)"
            percent >= 35 -> "Связь хорошая ($percent%)"
            percent > 0 -> "Связь слабая ($percent%)"
            else -> "Поиск прибора..."
        }

        val finalDisplayName = "$translatedName\n$status"

        activity.devicePercents[device.address] = percent

        val existingIndex =
            activity.discoveredDevices.indexOfFirst { it.address == device.address }

        if (existingIndex != -1) {
            activity.deviceNames[existingIndex] = finalDisplayName
        } else {
            activity.discoveredDevices.add(device)
            activity.deviceNames.add(finalDisplayName)
        }

        // UI обновляем только через runOnUiThread
        activity.runOnUiThread {
            if (activity.isDeviceListAdapterInitialized) {
                activity.deviceListAdapter.notifyDataSetChanged()
            }
            if (activity.isDevicePickerAdapterInitialized) {
                activity.devicePickerAdapter.updateItems()
            }
        }
    }


    /**
     * Restores the device saved under last_mac as the selected device and refreshes the UI for it.
     * Nothing happens when no address is saved; an invalid address or any other failure is only
     * logged.
     */
    fun loadLastDevice() {
        val lastAddr = activity.prefs.getString("last_mac", null)
        if (lastAddr != null) {
            val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = manager.adapter

            try {
                activity.selectedDevice = adapter.getRemoteDevice(lastAddr)
                activity.selectedDevice?.let {
                    activity.updateDeviceUI(it)
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to load last device", e)
            }
        }
    }

    fun showDevicePicker() {
    // Missing permissions or a disabled adapter hand off to the activity and return without a
    // dialog; a phone with no Bluetooth adapter returns silently.
    if (!activity.hasRequiredPermissions()) {
        activity.checkAndRequestPermissions()
        return
    }

    val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = manager.adapter ?: return

    if (!adapter.isEnabled) {
        activity.requestBluetoothEnable()
        return
    }

    // The shared lists are emptied so the dialog starts from a fresh scan, and auto-scan is
    // stopped so it does not compete with manual discovery until the dialog closes.
    activity.foundDeviceMacs.clear()
    activity.discoveredDevices.clear()
    activity.deviceNames.clear()
    activity.devicePercents.clear()

    if (activity.isAutoConnectInitialized) {
        activity.autoConnectManager.stopAutoScan()
    }

    // The adapter reads the lists through lambdas, copying discoveredDevices on each read. The
    // click handler given here is replaced below once the dialog exists.
    activity.devicePickerAdapter = DevicePickerAdapter(
        devices = { activity.discoveredDevices.toList() },
        percentOf = { addr -> activity.devicePercents[addr] ?: 0 },
        getAutoId = { name -> activity.getAutoId(name) },
        translateNameWithId = { clean, id -> activity.translateNameWithId(clean, id) },
        onItemClick = { device ->
            if (!activity.isConnecting) {
                activity.selectedDevice = device
                activity.updateDeviceUI(device)
                activity.connectToDevice(device)
            }
        }
    )

    try {
        if (!adapter.isDiscovering) adapter.startDiscovery()
    } catch (e: SecurityException) {
        Log.e("MainActivity", "Failed to start discovery", e)
    }

    val dialogView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 24, 0, 0)
    }

    val statusText = TextView(activity).apply {
        text = "🔍 Поиск приборов..."
        setTextColor(Color.parseColor("#1967D2"))
        textSize = 14f
        setPadding(48, 8, 48, 8)
    }
    dialogView.addView(statusText)

    val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        isIndeterminate = true
        setPadding(48, 0, 48, 0)
    }
    dialogView.addView(progressBar)

    val recycler = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        this.adapter = activity.devicePickerAdapter
        // The height is 400 dp converted to pixels, for example 1200 px at density 3.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (400 * resources.displayMetrics.density).toInt()
        )
    }
    dialogView.addView(recycler)

    val dialog = AlertDialog.Builder(activity)
        .setTitle("Выберите прибор")
        .setView(dialogView)
        .setNegativeButton("Отмена", null)
        .setOnDismissListener {
            // Closing the dialog by any path stops the manual scan and hands scanning back to
            // auto-connect.
            try { adapter.cancelDiscovery() } catch (e: Exception) {}
            if (activity.isAutoConnectInitialized) {
                activity.autoConnectManager.startAutoScan()
            }
        }
        .create()

    // This replaces the constructor's handler so that a tap can also dismiss the dialog before
    // connecting; taps are ignored while a connection is in progress.
    activity.devicePickerAdapter.onItemClick = { device ->
        if (!activity.isConnecting) {
            activity.selectedDevice = device
            activity.updateDeviceUI(device)
            dialog.dismiss()
            activity.connectToDevice(device)
        }
    }

    // Ticks every 2 seconds while the dialog is showing, restarting discovery if it has stopped
    // and updating the status text. After the 15th tick, about 30 seconds, it stops rescheduling.
    activity.handler.postDelayed(object : Runnable {
        var count = 0
        override fun run() {
            // Once the dialog is gone, the chain ends without reposting.
            if (!dialog.isShowing) return
            count++

            if (count < 15) {
                try {
                    if (!adapter.isDiscovering) adapter.startDiscovery()
                } catch (e: SecurityException) {}
            }

            val size = activity.discoveredDevices.size
            statusText.text = when {
                // count * 2 approximates the elapsed seconds, so tick 5 shows 10s. From tick 10
                // (20 s) with nothing found, the not-found message replaces the counter.
                size == 0 && count < 10 -> "🔍 Поиск приборов... (${count * 2}с)"
                size == 0 -> "😕 Приборы не найдены. Убедитесь, что они включены."
                size == 1 -> "✅ Найден 1 прибор"
                else -> "✅ Найдено приборов: $size"
            }

            if (count < 15) {
                activity.handler.postDelayed(this, 2000)
            } else {
                // On the final tick the progress bar is hidden, and the text turns red when
                // nothing was found.
                progressBar.visibility = View.GONE
                if (size == 0) {
                    statusText.setTextColor(Color.parseColor("#EA4335"))
                }
            }
        }
    }, 2000)

    dialog.show()
}


}
