/*
 * Manages device links for MainActivity. It keeps one DeviceSession per Bluetooth MAC, or
 * "USB_PORT", in the activity's activeSessions map, and polls the sessions that are live.
 * connectToDevice validates and registers a session through prepareSession, then connectThread
 * opens the socket on a background thread, sends the first command, schedules the UI and
 * known-device updates, and blocks in listen. processPacket decodes a frame, stores it in history
 * on the IO dispatcher, sends a reply, and shows it in the session list. disconnect closes a
 * session's socket or port, clears its map entry and resets the known-device state.
 */
package com.example.clever_2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.RingtoneManager
import android.view.View
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.example.clever_2.core.database.HistoryRecordEntity
import com.example.clever_2.core.model.KnownDevice
import com.example.clever_2.core.protocol.FrameParser
import com.google.android.material.snackbar.Snackbar
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no sessions of its own; every session, preference and view model it reads or changes
 * belongs to the wrapped activity.
 */
class MainActivityConnection(private val activity: MainActivity) {

    /**
     * Looked up on each access, so every Snackbar attaches to the activity's current content view.
     */
    private val rootView: View get() = activity.window.decorView.findViewById(android.R.id.content)

    // Weaker links are polled less often; Bluetooth polls are staggered 600 ms apart
    internal val pollRunnable: Runnable = Runnable {
        // The loop reposts itself even with no sessions, so once started it keeps ticking every
        // 2.5 s while idle and every 1 s otherwise.
        if (activity.activeSessions.isEmpty()) { activity.handler.postDelayed(pollRunnable, 2500L); return@Runnable }
        val now = System.currentTimeMillis()
        // Counts the Bluetooth sessions due in this pass; the nth one is sent n × 600 ms later.
        var bluetoothIndex = 0L

        // Iterates a copy, so sessions added or removed by other threads during the pass do not
        // disturb it. A session must be connected and either confirmed or USB to be polled.
        activity.activeSessions.values.toList().forEach { session ->
            if (session != null && session.isConnected && (session.isConfirmed || session.isUsb)) {
                val pollInterval = if (!session.isUsb) {
                    val mac = (session.device as? BluetoothDevice)?.address
                    // RSSI comes from the hardware monitor when it reports 0 or more, else from
                    // the known device's liveRssi, else 50.
                    val rssi = mac?.let { m ->
                        activity.mainViewModel.hardwareRssiManager.getLastPercent(m)
                            .takeIf { it >= 0 } ?: activity.knownDevices.find { it.mac == m }?.liveRssi ?: 50
                    } ?: 50
                    // Example: 80 % polls every 2500 ms, 50 % (also the fallback) every 5000 ms,
                    // 20 % every 10000 ms.
                    when { rssi >= 70 -> 2500L; rssi >= 35 -> 5000L; else -> 10000L }
                } else { 2500L }

                // Because the loop ticks about once a second, a 2500 ms interval is met on about
                // every third tick.
                if (now - session.lastPollTime >= pollInterval) {
                    if (session.isUsb) {
                        activity.performSendCmd(session)
                        session.lastPollTime = now
                    } else {
                        // Rechecks isConnected because the link may drop during the stagger delay.
                        activity.handler.postDelayed({ if (session.isConnected) activity.performSendCmd(session) }, bluetoothIndex * 600L)
                        // Records the planned send time, so the interval counts from when the
                        // command goes out. Example: the third due session (index 2) is sent 1200
                        // ms later and gets lastPollTime = now + 1200.
                        session.lastPollTime = now + bluetoothIndex * 600L
                        bluetoothIndex++
                    }
                }
            }
        }
        activity.handler.postDelayed(pollRunnable, 1000L)
    }

    /**
     * Stores an explicit ID under "id_<mac>" only when one is given; "last_mac" is always
     * overwritten.
     */
    fun updateDeviceUI(device: BluetoothDevice, forcedId: String? = null) {
        activity.selectedDevice = device
        forcedId?.let { activity.prefs.edit { putString("id_${device.address}", it) } }
        activity.prefs.edit { putString("last_mac", device.address) }
        activity.updateTopCard()
    }

    fun connectToDevice(device: BluetoothDevice, isAutoConnect: Boolean = false) {
        // An existing session for this MAC means the link is already up or being opened. Only the
        // progress indicator is hidden, and an auto-connect is reported as a success.
        if (activity.activeSessions.containsKey(device.address)) {
            activity.runOnUiThread { activity.showConnectProgress(false) }
            if (isAutoConnect && activity.isAutoConnectInitialized) activity.autoConnectManager.onConnectSuccess(device.address)
            return
        }
        // A null session means validation failed and a Snackbar was already shown.
        val session = prepareSession(device, isAutoConnect) ?: run { activity.runOnUiThread { activity.showConnectProgress(false) }; return }
        val currentId = session.deviceId
        // Registered before the thread starts. connectThread later checks the map to learn whether
        // the session was removed while the socket was opening.
        activity.activeSessions[device.address] = session
        activity.updateDeviceUI(device, currentId)
        activity.runOnUiThread { activity.invalidateOptionsMenu() }
        connectThread(device, session, currentId, isAutoConnect)
    }

    fun prepareSession(device: BluetoothDevice, isAutoConnect: Boolean): DeviceSession? {
        // Falls back to an empty name when the name is null or Bluetooth permission is missing.
        val name     = try { device.name } catch (_: SecurityException) { "" } ?: ""
        val targetId = activity.getAutoId(name)
        val uiId     = activity.uiState.value.currentDeviceIdInput.trim()
        val uiIdNum  = uiId.toIntOrNull()
        val isAsk    = activity.requiresIdConfirmation(name)
        // Devices that need their ID confirmed start unconfirmed, and neither the first command
        // nor polling goes to them.
        val isConfirmed = !isAsk
        // A manual connect is refused while the ID field is shown and empty. An auto-connect goes
        // on and later falls back to "0000".
        if (isAsk && activity.uiState.value.isIdInputVisible && uiId.isEmpty() && !isAutoConnect) {
            Snackbar.make(rootView, "Сначала введите номер прибора", Snackbar.LENGTH_SHORT).show(); return null
        }
        // Any integer 0–9999 passes, so "12" and "0012" are accepted while "12a" or "10000" are
        // rejected.
        if (uiId.isNotEmpty() && (uiIdNum == null || uiIdNum !in 0..9999)) {
            Snackbar.make(rootView, "Номер должен содержать 4 цифры", Snackbar.LENGTH_SHORT).show(); return null
        }
        // ID priority: the automatic ID derived from the name, then the typed ID, then "0000".
        return DeviceSession(device, targetId ?: uiId.ifEmpty { "0000" }, isConfirmed = isConfirmed)
    }

    fun connectThread(device: BluetoothDevice, session: DeviceSession, currentId: String, isAutoConnect: Boolean) {
        // The thread lives for the whole link: it blocks in connect, then in listen until the link
        // ends.
        thread {
            val connector = BluetoothConnector(
                onProgress = { msg -> activity.runOnUiThread { Snackbar.make(rootView, msg, Snackbar.LENGTH_SHORT).show() } },
                onSocketReady = { sock -> session.socket = sock; session.isConnected = true },
                onFailure = { e ->
                    activity.disconnect(device.address)
                    if (activity.isAutoConnectInitialized) activity.autoConnectManager.onConnectFailed(device.address)
                    activity.runOnUiThread {
                        activity.showConnectProgress(false)
                        if (!isAutoConnect) {
                            val msg = when {
                                e is SecurityException -> "Нет разрешений Bluetooth"
                                // Pairing and PIN errors are shown with their own text; other
                                // errors get a generic message naming the device.
                                e.message?.contains("сопряжение") == true || e.message?.contains("PIN") == true ->
                                    e.message ?: ""
                                else -> "Сбой связи. Проверьте, что ${try { device.name } catch (_: SecurityException) { null } ?: "Прибор"} включен."
                            }
                            // The retry removes the session again first, so the containsKey guard
                            // in connectToDevice does not stop the new attempt.
                            Snackbar.make(rootView, msg, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Повторить") { activity.activeSessions.remove(device.address); activity.connectToDevice(device) }.show()
                        }
                    }
                }
            )
            // The callback passed to connect clears the stored PIN index for this MAC.
            val socket = connector.connect(device) { activity.prefs.edit { putInt("pin_idx_${device.address}", 0) } }
            // If the session was removed meanwhile, a newly opened socket is closed and disconnect
            // resets the device state. A null socket just ends the thread here.
            if (socket == null || !activity.activeSessions.containsKey(device.address)) {
                socket?.let { try { it.close() } catch (_: Exception) {} }
                if (socket != null) activity.disconnect(device.address)
                return@thread
            }
            activity.runOnUiThread {
                activity.showConnectProgress(false)
                // Keeps the screen on while linked; disconnect clears the flag once no sessions
                // remain.
                activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                if (activity.isAutoConnectInitialized) activity.autoConnectManager.onConnectSuccess(device.address)
            }
            // Unconfirmed sessions get no first command, and the poll loop also skips them.
            // A link that drops before it goes out goes straight to listen, whose read fails on the
            // dead socket and tears the session down as any drop does.
            if (session.isConfirmed) try { session.socket?.outputStream?.write(FrameParser.buildCmd(session.deviceId)) } catch (_: IOException) {
                listen(session); return@thread
            }
            // The UI work runs 500 ms later on the main thread, while this thread has already
            // moved on into listen.
            activity.handler.postDelayed({
                activity.runOnUiThread {
                    activity.invalidateOptionsMenu()
                    val alreadyKnown = activity.knownDevices.any { it.mac.equals(device.address, ignoreCase = true) }
                    // Only confirmed sessions are recorded. An auto-connect only refreshes devices
                    // already in the list and never adds a new one.
                    if (session.isConfirmed && (!isAutoConnect || alreadyKnown)) {
                        val name = try { device.name } catch (_: SecurityException) { null } ?: "Клевер"
                        activity.knownDevicesViewModel.setDevices(activity.mainViewModel.upsertKnownDevice(
                            activity.knownDevices, device.address, name, currentId,
                            activity::translateNameWithId, activity::getAutoId
                        ))
                        activity.mainViewModel.saveKnownDevices(activity.knownDevices)
                    }
                    activity.prefs.edit { putInt("pin_idx_${device.address}", 0) }
                    if (session.isConfirmed) activity.startAutoRequest()
                    activity.mainViewModel.hardwareRssiManager.startMonitoring(device.address)
                    val initP = activity.mainViewModel.hardwareRssiManager.getLastPercent(device.address)
                    // Shows 0 until the monitor reports a positive percentage.
                    activity.knownDevicesViewModel.updateRssi(device.address, if (initP > 0) initP else 0)
                    activity.updateTopCard(); activity.updateConnectButtonState()
                    if (session.isConfirmed) upsertSessionHeader(currentId)
                    activity.updateEmptyStates()
                    // Bumping verificationTick is the callback's only effect here.
                    activity.mainViewModel.hardwareVerificationManager.check(device.address, currentId) { activity.verificationTick.value++ }
                }
            }, 500)
            // Blocks until the link ends.
            listen(session)
        }
    }

    /**
     * Builds a header row with calibration 0 and no hex. The label is the session-start string,
     * with the active draft tags on a second line when there are any.
     */
    internal fun upsertSessionHeader(id: String) {
        val tagsLabel = UiHelpers.formatDraftTags(UiHelpers.draftTagsMap(activity.activeDraftTags))
        val labelText = if (tagsLabel.isNotEmpty())
            "${activity.getString(R.string.label_session_start)}\n$tagsLabel"
        else activity.getString(R.string.label_session_start)
        activity.sessionViewModel.upsertHeader(
            Measurement(time = UiHelpers.getCurrentTime(), cal = 0, deviceId = id, rawData = labelText, rawHex = "", isHeader = true)
        )
    }

    internal fun refreshSessionHeaderIfActive() {
        // Uses the first confirmed session's ID; with none confirmed, nothing changes.
        val confirmed = activity.activeSessions.values.firstOrNull { it.isConfirmed }
        if (confirmed != null) upsertSessionHeader(confirmed.deviceId)
    }

    @Throws(IOException::class)
    fun listen(session: DeviceSession) {
        // Packets go to the activity's processPacket. A drop runs the activity's disconnect on the
        // UI thread, using the MAC that BtListenLoop.macOf gives for the session.
        BtListenLoop(session,
            onPacket   = { s, data -> activity.processPacket(s, data) },
            onDisconnect = { s -> activity.runOnUiThread { activity.disconnect(BtListenLoop.macOf(s)); Snackbar.make(rootView, "Связь с прибором разорвана", Snackbar.LENGTH_LONG).show() } }
        ).listen()
    }

    fun processPacket(session: DeviceSession, data: ByteArray) {
        // Undecodable frames and frames with calibration 0 or below are dropped silently.
        val frame = MeasurementFrameDecoder.decode(data) ?: return
        val calibration = frame.calibration
        if (calibration <= 0) return
        val time = UiHelpers.getCurrentTime(); val metrics = frame.metrics
        if (frame.hasExtraData) {
            val mac = if (session.isUsb) "USB_PORT" else (session.device as BluetoothDevice).address
            // Marks the sending device as advanced on its first frame with extra data. Lists are
            // compared, so nothing is saved when the flag is already set.
            val newList = activity.knownDevices.map { dev ->
                if (dev.macAddress == mac && !dev.isAdvanced) dev.copy(isAdvanced = true) else dev
            }
            if (newList != activity.knownDevices) { activity.knownDevicesViewModel.setDevices(newList); activity.lifecycleScope.launch { activity.mainViewModel.saveKnownDevices(newList) } }
        }
        // Each field is shown when its "show_<key>" preference is true; the default is true for
        // every key except "gso".
        val bodyText = MeasurementFrameDecoder.buildBody(frame) { key -> activity.prefs.getBoolean("show_$key", key != "gso") }
        // The steps run in order. A failed insert or trim ends the coroutine before the reply and
        // the reloads, while a failed reply write is swallowed, so the reloads still run.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try { activity.db.historyRecordDao().insert(HistoryRecordEntity(deviceId = session.deviceId, timestamp = System.currentTimeMillis(), calibration = calibration, rawData = bodyText, rawHex = frame.rawHex)) } catch (_: Exception) { return@launch }
            try { activity.db.historyRecordDao().trimToLast500() } catch (_: Exception) { return@launch }
            try {
                // Builds a command for this device ID with the extra byte 0x09.
                val ackCmd: ByteArray = FrameParser.buildCmd(session.deviceId, 0x09.toByte())
                // USB writes time out after 1000 ms.
                if (session.isUsb) { try { session.usbPort?.write(ackCmd, 1000) } catch (_: Exception) {} }
                else { try { session.socket?.outputStream?.write(ackCmd) } catch (_: Exception) {} }
            } catch (_: Exception) { return@launch }
            try { activity.mainViewModel.loadNotebookEntries(); activity.notebookViewModel.reload() } catch (_: Exception) {}
        }
        // Runs alongside the IO coroutine with no ordering, so the row can appear before or after
        // the history insert.
        activity.runOnUiThread {
            activity.blinkStatusDot()
            activity.lastActiveMac = if (session.isUsb) "USB_PORT" else (session.device as BluetoothDevice).address
            activity.sessionViewModel.addMeasurement(
                Measurement(
                    rawData = bodyText, cal = calibration,
                    deviceId = session.deviceId, time = time, rawHex = frame.rawHex, metrics = metrics,
                    tagsJson = activity.activeDraftTags.toString()
                )
            )
            // Sound and vibration both default to on.
            val mySound   = activity.prefs.getBoolean("show_notify_sound", true)
            val myVibe    = activity.prefs.getBoolean("show_notify_vibe",  true)
            if (mySound) { try { val nt = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); RingtoneManager.getRingtone(activity.applicationContext, nt).play() } catch (_: Exception) {} }
            if (myVibe) activity.vibrateDevice()
            activity.updateEmptyStates(); activity.updateTopCard()
        }
    }

    fun disconnect(mac: String) {
        if (activity.lastActiveMac == mac) activity.lastActiveMac = null
        // A USB disconnect that arrives before any USB session exists sets usbProbeCancelled.
        if (mac == "USB_PORT" && !activity.activeSessions.containsKey("USB_PORT")) activity.usbProbeCancelled = true
        // remove returns null for an unknown MAC, so repeated calls close nothing. The
        // known-device and UI resets below still run.
        activity.activeSessions.remove(mac)?.let { session ->
            session.isConnected = false
            try { session.socket?.close() } catch (_: Exception) {}
            try { session.usbPort?.close() } catch (_: Exception) {}
            // USB sessions also stop and drop the shared USB I/O manager; Bluetooth sessions stop
            // RSSI monitoring for their MAC.
            if (session.isUsb) { activity.usbIoManager?.stop(); activity.usbIoManager = null }
            else activity.mainViewModel.hardwareRssiManager.stopMonitoring(mac)
        }
        if (activity.activeSessions.isEmpty()) activity.runOnUiThread { activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        // Resets liveRssi and isConnected for this MAC whether or not a session existed.
        val newList = activity.knownDevices.map { if (it.macAddress == mac) it.copy(liveRssi = 0, isConnected = false) else it }
        activity.knownDevicesViewModel.setDevices(newList)
        activity.lifecycleScope.launch { activity.mainViewModel.saveKnownDevices(newList) }
        activity.runOnUiThread { activity.invalidateOptionsMenu(); activity.updateTopCard(); activity.updateEmptyStates(); activity.updateConnectButtonState() }
    }

    /**
     * Copies the keys first, because disconnect removes entries from the map.
     */
    fun disconnectAll() { activity.activeSessions.keys.toList().forEach { disconnect(it) } }

    fun connectKnownDeviceFromList(d: KnownDevice) {
        // getRemoteDevice throws for a malformed MAC. A null adapter leads to the
        // IllegalStateException below, and both cases end in the "not found" Snackbar.
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        try {
            activity.selectedDevice = adapter?.getRemoteDevice(d.mac)
            val device = activity.selectedDevice ?: throw IllegalStateException("Device not found")
            activity.updateDeviceUI(device, d.id)
            activity.handleConnectClick()
        } catch (_: Exception) { Snackbar.make(rootView, "Прибор не найден", Snackbar.LENGTH_SHORT).show() }
    }
}
