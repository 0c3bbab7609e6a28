/*
 * Drives the single connect button: a click handler picks one action from the activity's shared
 * session state, and a label function keeps the button text in step with that choice. Both check
 * in the same order: an unconfirmed session first, then any active sessions, then none. The class
 * holds no state of its own. It reads and writes flags such as isConnecting on the activity and
 * asks it to redraw the top card and options menu.
 */
package com.example.clever_2

import android.bluetooth.BluetoothManager
import android.content.Context
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog

class MainActivityConnectButton(private val activity: MainActivity) {

    /**
     * Vibrates on every click, even when a connection attempt is already running and the click is
     * otherwise ignored.
     */
    fun handleConnectClick() {
        activity.feedback.vibrateDevice()
        if (activity.isConnecting) {
            return
        }

        // The soft keyboard is closed first, so a focused text field is dismissed before any
        // dialog, snackbar or number confirmation appears.
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity.currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }

        // ────────────────────────────────────────────────────────────────
        // Проверяем есть ли НОВОЕ устройство, ожидающее подтверждения
        // ────────────────────────────────────────────────────────────────
        val pendingSession = activity.activeSessions.values.find { !it.isConfirmed }
        // An unconfirmed session takes precedence over disconnecting, so the click confirms its
        // adapter number instead.
        if (pendingSession != null) {
            activity.confirmAdapterNumber(pendingSession)
            return
        }

        // ────────────────────────────────────────────────────────────────
        // Есть активные соединения — отключение
        // ────────────────────────────────────────────────────────────────
        if (activity.activeSessions.isNotEmpty()) {
            val count = activity.activeSessions.size

            // Confirmation is asked only when more than one session is open; a single session is
            // dropped at once.
            if (count > 1) {
                AlertDialog.Builder(activity)
                    .setTitle("Отключить все приборы?")
                    .setMessage("Будет разорвано соединение со всеми активными приборами ($count шт.).")
                    .setPositiveButton("Отключить всё") { _, _ -> activity.disconnectAll() }
                    .setNegativeButton("Отмена", null)
                    .show()
            } else {
                activity.disconnectAll()
            }
            activity.invalidateOptionsMenu()
            return
        }

        // ────────────────────────────────────────────────────────────────
        // Соединений нет — новое подключение
        // ────────────────────────────────────────────────────────────────
        val bm = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bm?.adapter

        // A missing Bluetooth adapter does not stop this branch; only an adapter that exists but
        // is off triggers the enable request.
        if (adapter != null && !adapter.isEnabled) {
            activity.requestBluetoothEnable()
            return
        }

        // isConnecting is set before connecting, so later clicks return early until progress is
        // cleared.
        activity.selectedDevice?.let { device ->
            activity.isConnecting = true
            activity.showConnectProgress(true)
            activity.connectToDevice(device)
        } ?: run {
            com.google.android.material.snackbar.Snackbar
                .make(activity.window.decorView.findViewById(android.R.id.content), "Сначала выберите прибор", com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
                .setAction("Выбрать") { activity.showDevicePicker() }
                .show()
        }

        activity.invalidateOptionsMenu()
    }

    /**
     * Example: with no unconfirmed session, sessionCount 3 gives "Отключить всё (3)", 1 gives
     * "Стоп" and 0 gives "Начать". The count comes from the caller, while the pending check reads
     * activeSessions.
     */
    fun getConnectionButtonText(sessionCount: Int): String {
        // Приоритет 1: есть НОВОЕ устройство, ожидающее ввода номера
        val pendingSession = activity.activeSessions.values.find { !it.isConfirmed }
        if (pendingSession != null) {
            return "Получить показатели"
        }

        // Приоритет 2: активные подключённые сессии (все подтверждены)
        if (sessionCount > 0) {
            return if (sessionCount > 1) "Отключить всё ($sessionCount)" else "Стоп"
        }

        // Приоритет 3: нет соединений
        return "Начать"
    }

    fun showConnectProgress(show: Boolean) {
        // Hiding progress also clears the auto-connection flag and the MAC being connected, so the
        // next attempt starts from a reset state.
        activity.runOnUiThread {
            activity.isConnecting = show
            if (!show) {
                activity.autoConnectionInProgress = false
                activity.connectingMac = null
            }
            activity.updateTopCard()
        }
    }

    fun cancelConnection() {
        // Only the selected device is disconnected; with no selected device or address, no
        // disconnect is sent, but progress is still cleared and the snackbar shown.
        activity.selectedDevice?.address?.let { mac ->
            activity.disconnect(mac)
        }
        activity.showConnectProgress(false)
        activity.isConnecting = false
        com.google.android.material.snackbar.Snackbar
            .make(activity.window.decorView.findViewById(android.R.id.content), "Подключение прервано", com.google.android.material.snackbar.Snackbar.LENGTH_SHORT)
            .show()
    }

    /**
     * tabId defaults to null and is passed unchanged to updateTopCard.
     */
    fun updateConnectButtonState(tabId: Int? = null) {
        activity.updateTopCard(tabId)
    }
}
