/*
 * Runs the USB-serial link between MainActivity and a measuring device. It finds the first serial
 * driver, gets permission, opens and configures the port, and sends incoming data either to live
 * packet and text-report processing or to EEPROM download loops. A connection becomes visible in
 * activeSessions under "USB_PORT" only after the IO manager has started on a background thread.
 * The usbConnectBusy flag prevents overlapping attempts. Snapshot and history downloads set
 * isSnapshotMode on the session and the listener, so raw chunks go into snapshotChannel and whole
 * payloads are ignored. A coroutine then requests addresses one by one, collects the unpacked
 * replies in snapshotBuffer, and calls the matching finish method, which resets that state and
 * either shares a snapshot file or offers to import the parsed records.
 */
package com.example.clever_2

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import com.example.clever_2.core.database.HistoryRecordEntity
import com.example.clever_2.core.protocol.FrameParser
import com.example.clever_2.core.protocol.HistoryDumpParser
import com.example.clever_2.core.protocol.UsbReportParser
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds

/**
 * Keeps no state of its own; every flag, session, listener and IO manager it touches is a field of
 * the given activity, so these methods share state through it.
 */
internal class MainActivityUsb(private val activity: MainActivity) {

    /**
     * Only the first driver found is considered; if none are found, nothing happens. With
     * permission already granted it connects directly; otherwise the result of the permission
     * request arrives later as a broadcast with the action below, not through this method.
     */
    fun checkUsbOnStart() {
        val m = activity
        val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(m.usbManager)
        android.util.Log.d("MainActivity", "USB checkUsbOnStart: found ${availableDrivers.size} drivers")
        if (availableDrivers.isNotEmpty()) {
            val device = availableDrivers[0].device
            android.util.Log.d("MainActivity", "USB checkUsbOnStart: first device is VID:${device.vendorId} PID:${device.productId}")
            if (m.usbManager?.hasPermission(device) == true) connectToUsbDevice(device)
            else {
                android.util.Log.d("MainActivity", "USB checkUsbOnStart: requesting permission")
                // setPackage limits the broadcast to this app, and FLAG_IMMUTABLE satisfies
                // Android's requirement that a PendingIntent declare its mutability.
                val intent = Intent("com.example.clever_2.USB_PERMISSION").apply {
                    setPackage(m.packageName)
                }
                val pi = PendingIntent.getBroadcast(m, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                m.usbManager?.requestPermission(device, pi)
            }
        }
    }

    /**
     * Connects in stages: guard checks, probe and open on the caller's thread, a background thread
     * that starts the IO manager, then registration of the session on the UI thread. Every exit
     * path must set usbConnectBusy back to false, or later attempts abort as busy.
     */
    fun connectToUsbDevice(device: UsbDevice) {
        val m = activity
        android.util.Log.d("MainActivity", "USB connecting to: ${device.deviceName} VID:${device.vendorId} PID:${device.productId}")
        // A registered "USB_PORT" session means a link is already live, so a second connect is
        // ignored.
        if (m.activeSessions.containsKey("USB_PORT")) {
            android.util.Log.d("MainActivity", "USB Connect abort: already active")
            return
        }
        // compareAndSet claims the flag atomically, so only one of two concurrent calls gets past
        // this point.
        if (!m.usbConnectBusy.compareAndSet(false, true)) {
            android.util.Log.d("MainActivity", "USB Connect abort: busy")
            return
        }
        
        // Mark as not cancelled for this new attempt
        m.usbProbeCancelled = false
        
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
        if (driver == null) {
            android.util.Log.e("MainActivity", "USB Connect abort: driver is null for VID:${device.vendorId} PID:${device.productId}")
            m.usbConnectBusy.set(false)
            return
        }
        
        // A null connection is treated as missing permission; the snackbar's retry runs
        // checkUsbOnStart again, which asks for permission when it is still lacking.
        val connection = m.usbManager?.openDevice(device) ?: run {
            android.util.Log.e("MainActivity", "USB Connect abort: openDevice returned null (permissions?)")
            m.usbConnectBusy.set(false)
            m.runOnUiThread {
                val rootView = m.window.decorView.findViewById<View>(android.R.id.content)
                rootView?.let { view ->
                    com.google.android.material.snackbar.Snackbar.make(
                        view,
                        "Нужен доступ к кабелю прибора. Нажмите «Повторить» и поставьте галочку «Всегда разрешать»",
                        com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE
                    ).setAction("Повторить") {
                        checkUsbOnStart()
                    }.show()
                }
            }
            return
        }
        // Only the first port of the driver is used.
        val port = driver.ports[0]

        try {
            port.open(connection)
            // 9600 baud, 8 data bits, 1 stop bit, even parity. DTR, RTS and the buffer purge each
            // get their own try, so a driver that rejects one of them does not abort the connect.
            port.setParameters(9600, 8, 1, UsbSerialPort.PARITY_EVEN)
            try { port.dtr = true } catch (e: Exception) {}
            try { port.rts = true } catch (e: Exception) {}
            try { port.purgeHwBuffers(true, true) } catch (e: Exception) {}

            // The ID comes from the known device stored under "USB_PORT", or is empty if there is
            // none; the last constructor argument repeats the confirmed value logged below.
            val savedId = m.knownDevices.find { it.mac == "USB_PORT" }?.id ?: ""
            android.util.Log.d("MainActivity", "USB session create: savedId='$savedId' confirmed=${savedId.isNotEmpty()} known=${m.knownDevices.size}")
            val newUsbSession = DeviceSession(
                device,
                savedId,
                null,
                port,
                true,
                null,
                true,
                savedId.isNotEmpty()
            )

            // Keeps the screen on for as long as the window carries this flag.
            m.runOnUiThread { m.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }

            // onPayload processes data only after the session is in activeSessions, so data that
            // arrives between the IO manager starting and the UI-thread registration is dropped.
            val listener = UsbSerialListener(
                onPayload = { data ->
                    if (m.activeSessions.containsKey("USB_PORT")) {
                        // The branch is deliberately empty: during a download, raw bytes reach the
                        // loop through onChunk instead.
                        if (newUsbSession.isSnapshotMode) {
                            // A payload buffered before a snapshot or history download began is
                            // stale: the EEPROM read loop owns the link and ends the download.
                        } else {
                            // A payload with a binary frame goes to processPacket and refreshes
                            // lastResponseTime; anything without a frame is treated as a text
                            // report.
                            val frameData = FrameParser.extractLastFrame(data)
                            if (frameData != null) {
                                newUsbSession.lastResponseTime = System.currentTimeMillis()
                                m.processPacket(newUsbSession, frameData)
                            } else {
                                parseUsbTextReport(data, newUsbSession)
                            }
                        }
                    }
                },
                onError = { _ ->
                    android.util.Log.e("MainActivity", "USB Error")
                    if (m.activeSessions.containsKey("USB_PORT")) {
                        // Once the session is live, an error disconnects it on the UI thread;
                        // before that point, only the cancellation flag is set.
                        m.runOnUiThread { m.disconnect("USB_PORT") }
                    } else {
                        // Only cancel probe if we never reached active state
                        m.usbProbeCancelled = true
                    }
                },
                onChunk = { data ->
                    if (newUsbSession.isSnapshotMode) newUsbSession.snapshotChannel?.trySend(data)
                }
            )
            // Stored on the activity so the download methods can switch the listener's
            // isSnapshotMode.
            m.usbListener = listener

            // Move heavy USB port setup to a background thread to avoid blocking the UI thread
            Thread {
                // The serial settings are applied again on this thread; here a failure is only
                // logged and the connect goes on.
                try {
                    port.setParameters(9600, 8, 1, UsbSerialPort.PARITY_EVEN)
                    try { port.dtr = true } catch (e: Exception) {}
                    try { port.rts = true } catch (e: Exception) {}
                    try { port.purgeHwBuffers(true, true) } catch (e: Exception) {}
                } catch (e: Exception) {
                    android.util.Log.e("MainActivity", "USB setup failed", e)
                }

                // Check if probe was cancelled (e.g., device was disconnected)
                if (m.usbProbeCancelled) {
                    // A cancelled probe closes the port and releases the busy flag without
                    // registering a session.
                    android.util.Log.d("MainActivity", "USB probe: cancelled, aborting connect")
                    try { port.close() } catch (e: Exception) {}
                    m.runOnUiThread { m.usbConnectBusy.set(false) }
                    return@Thread
                }

                // Stop any previous IO manager
                try { m.usbIoManager?.stop() } catch (e: Exception) {}

                // The new manager reads on its own thread and hands data to the listener until it
                // is stopped or replaced.
                m.usbIoManager = SerialInputOutputManager(port, listener)
                m.usbIoManager?.start()

                // Back on UI thread to update ViewModel
                m.runOnUiThread {
                    // From here on, onPayload processes data and onError disconnects instead of
                    // cancelling. The busy flag is cleared before the first send and the start of
                    // auto requests.
                    m.activeSessions["USB_PORT"] = newUsbSession
                    m.usbConnectBusy.set(false)
                    m.performSendCmd(newUsbSession)
                    m.startAutoRequest()

                    // The header text is the connected label, with the formatted draft tags on a
                    // second line when there are any.
                    val tagsStr = UiHelpers.formatDraftTags(UiHelpers.draftTagsMap(m.activeDraftTags))
                    val statusMsg = if (tagsStr.isNotEmpty()) "${m.getString(R.string.label_usb_connected)}\n$tagsStr" else m.getString(R.string.label_usb_connected)
                    // The header is a measurement marked isHeader, with calibration 0 and empty
                    // rawHex, and carries the saved ID, which may be empty.
                    m.sessionViewModel.upsertHeader(Measurement(
                        UiHelpers.getCurrentTime(), 
                        0, 
                        savedId, 
                        statusMsg, 
                        rawHex = "",
                        isHeader = true
                    ))
                    m.updateTopCard()
                    m.updateEmptyStates()
                    m.invalidateOptionsMenu()

                    // Add/Rename device in sidebar only if we have a real ID
                    if (savedId.isNotEmpty()) {
                        // The sidebar entry is added or renamed only when a stored ID exists; with
                        // an empty ID the list is left as it is.
                        val updatedDevices = m.mainViewModel.upsertKnownDevice(
                            m.knownDevices,
                            "USB_PORT",
                            "USB Анализатор",
                            savedId,
                            m::translateNameWithId,
                            m::getAutoId
                        )
                        m.knownDevicesViewModel.setDevices(updatedDevices)
                    }
                }
            }.start()
        } catch (e: Exception) {
            // Catches failures in opening and configuring the port on this thread only; exceptions
            // inside the background thread are caught and logged there.
            android.util.Log.e("MainActivity", "USB Connect error", e)
            m.usbConnectBusy.set(false)
            try { port.close() } catch (e2: Exception) {}
            m.runOnUiThread {
                com.google.android.material.snackbar.Snackbar.make(m.window.decorView.findViewById<View>(android.R.id.content), "Ошибка USB: ${e.message}", com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Turns one text report into a measurement: parses it, saves it on the IO dispatcher, shows it
     * on the UI thread, and adopts a newly found device ID. Parse failures are logged and nothing
     * is shown.
     */
    fun parseUsbTextReport(bytes: ByteArray, session: DeviceSession): Any {
        val m = activity
        return try {
            // Parsing receives the current session ID; foundId, taken from the report, may differ
            // from it.
            val parsed = com.example.clever_2.core.protocol.UsbReportParser.parse(bytes, session.deviceId)
            session.lastResponseTime = System.currentTimeMillis()

            val reportText = parsed.text
            val v = parsed.values
            val foundId = parsed.foundId

            // Each key is shown according to the preference "show_<key>"; that preference defaults
            // to true for every key except "gso", which defaults to hidden.
            val body = UsbReportParser.buildBody(v) { key ->
                m.prefs.getBoolean("show_$key", key != "gso")
            }

            val timeStr = UiHelpers.getCurrentTime()
            // Metrics keep only numeric values. For example, "fat" = "3.5" becomes 3.5, while a
            // missing or non-numeric "prot" is dropped from the map, not stored as null.
            val record = MeasurementRecordFactory.create(
                deviceId = foundId,
                calibration = 0,
                rawData = body,
                rawHex = reportText,
                metrics = mapOf(
                    "temp" to v["temp"]?.toDoubleOrNull(),
                    "fat" to v["fat"]?.toDoubleOrNull(),
                    "somm" to v["somm"]?.toDoubleOrNull(),
                    "dens" to v["dens"]?.toDoubleOrNull(),
                    "prot" to v["prot"]?.toDoubleOrNull(),
                    "water" to v["water"]?.toDoubleOrNull(),
                    "gso" to v["gso"]?.toDoubleOrNull(),
                    "lact" to v["lact"]?.toDoubleOrNull(),
                    "salt" to v["salt"]?.toDoubleOrNull(),
                    "smo" to v["smo"]?.toDoubleOrNull(),
                    "froz" to v["froz"]?.toDoubleOrNull(),
                    "homog" to v["homog"]?.toDoubleOrNull()
                ).mapNotNull { (k, value) -> value?.let { k to it } }.toMap(),
                draftSnapshot = m.activeDraftTags
            )

            // SAVE TO DATABASE VIA VIEWMODEL
            m.lifecycleScope.launch(Dispatchers.IO) {
                // The record is saved twice: through the view model, and as a history row whose
                // table is then trimmed to the last 500 entries.
                try {
                    m.mainViewModel.saveMeasurement(record)
                    m.db.historyRecordDao().insert(HistoryRecordEntity(timestamp = System.currentTimeMillis(), deviceId = foundId, calibration = 0, rawData = body, rawHex = reportText))
                    m.db.historyRecordDao().trimToLast500()

                    // Send command 0x09 to the device after a USB text report
                    val nextCmd = FrameParser.buildCmd(session.deviceId, 9.toByte())
                    // The command uses session.deviceId as it stands when this coroutine runs. The
                    // UI-thread block below may replace it with foundId, and the two are not
                    // ordered against each other. A failed write is ignored.
                    try {
                        session.usbPort?.write(nextCmd, 1000)
                    } catch (e: Exception) {}

                    // Reload notebook entries in Activity context too
                    m.mainViewModel.loadNotebookEntries()
                    // The reloads run after the save, so notebook lists include the new record.
                    m.notebookViewModel.reload()
                } catch (e: Exception) {
                    // A failure anywhere in the save chain, the reloads included, ends in this
                    // snackbar.
                    m.runOnUiThread {
                        com.google.android.material.snackbar.Snackbar.make(m.window.decorView.findViewById<View>(android.R.id.content), "Ошибка сохранения в БД", com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show()
                    }
                }
            }

            // The live list gets the measurement at once, with the draft tags as a string; it does
            // not wait for the database write.
            m.runOnUiThread {
                m.blinkStatusDot()
                m.sessionViewModel.addMeasurement(Measurement(timeStr, 0, foundId, body, rawHex = reportText, tagsJson = m.activeDraftTags.toString()))
                m.updateEmptyStates()
                m.updateTopCard()

                // AUTO-DETECT ID AND UPDATE SIDEBAR FOR USB REPORTS
                if (foundId != session.deviceId && foundId.length == 4) {
                    // Only a four-character ID that differs from the current one is adopted. For
                    // example, a session with "" and a report with "1234" switches to "1234" and
                    // is marked confirmed.
                    session.deviceId = foundId
                    session.isConfirmed = true
                    // Update known device list name and ID
                    val updatedDevices = m.knownDevices.map {
                        // The name is rebuilt from the text before the last space plus the new ID.
                        // For "Анализатор 0000" and "1234", translateNameWithId receives
                        // "Анализатор" and "1234".
                        if (it.mac == "USB_PORT") it.copy(id = foundId, name = m.translateNameWithId(it.name.substringBeforeLast(" "), foundId)) else it
                    }
                    m.knownDevicesViewModel.setDevices(updatedDevices)
                    // The renamed list is persisted in a coroutine; the view model already shows
                    // it.
                    m.lifecycleScope.launch {
                            m.mainViewModel.saveKnownDevices(updatedDevices)
                    }
                    m.updateTopCard()
                }
            }
        } catch (e: Exception) { android.util.Log.e("MainActivity", "USB Text Parse error", e) }
    }

    /**
     * The target ID comes from the input field, then the session, then a fixed default, and is
     * written back to both. The returned Job lets the caller cancel the coroutine;
     * cancelSnapshotDownload ends the loop by clearing the flag instead.
     */
    fun startSnapshotDownload(session: DeviceSession): Job {
        val m = activity
        val inputId = m.uiState.value.currentDeviceIdInput
        var targetDeviceId = inputId.ifEmpty { session.deviceId }
        if (targetDeviceId.isEmpty()) targetDeviceId = "6175"
        session.deviceId = targetDeviceId

        // The session flag drives the loop condition and the listener's routing to onChunk; the
        // listener keeps its own copy of the flag, so both must be set together.
        session.isSnapshotMode = true
        m.usbListener?.isSnapshotMode = true
        session.snapshotBuffer = ByteArrayOutputStream()
        // An unlimited channel means trySend in onChunk never fails for lack of capacity while the
        // loop is waiting.
        session.snapshotChannel = Channel(Channel.UNLIMITED)

        // Show progress dialog
        m.uiState.update { it.copy(currentDeviceIdInput = targetDeviceId, isDownloadingSnapshot = true, snapshotBytesReceived = 0, snapshotDialogTitle = "Скачивание снимка памяти", snapshotTotalBytes = 0x8800) }

        return m.lifecycleScope.launch(Dispatchers.IO) {
            val port = session.usbPort
            try {
                // DTR and RTS are lowered before reading, and failures to do so are ignored.
                port?.dtr = false
                port?.rts = false
            } catch (e: Exception) {}

            // Read EEPROM 0x0000..0x87FF one address at a time.
            Log.d("MainActivity", "Snapshot: starting EEPROM direct read 0x0000..0x87FF for ID $targetDeviceId...")

            var offset = 0
            // 0x8800 = 34816 addresses, each with one read command and one two-byte reply. The
            // same figure is set as snapshotTotalBytes, so progress counts addresses.
            val totalSize = 0x8800
            // There is no retry limit: a device that never answers keeps this loop retrying the
            // same address until the mode is cleared or the Job is cancelled.
            while (session.isSnapshotMode && offset < totalSize) {
                // Flush stale data from previous cycle to prevent misalignment
                while (session.snapshotChannel?.tryReceive()?.isSuccess == true) { }

                val addr = offset
                // One read command is sent per address, and the next is sent only after this reply
                // is handled.
                val readCmd = FrameParser.buildEepromReadCmd(targetDeviceId, addr)

                try {
                    // After a failed write the loop still waits for a reply; the wait then times
                    // out and the same address is requested again.
                    if (session.isUsb) port?.write(readCmd, 500)
                    else session.socket?.outputStream?.write(readCmd)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Snapshot EEPROM write error at 0x${"%04X".format(addr)}", e)
                }

                var responseBytes = ByteArray(0)
                // Chunks are collected for up to 800 ms, with each receive waiting at most 250 ms,
                // so a reply split into two one-byte chunks is still joined into two bytes.
                var deadline = System.currentTimeMillis() + 800
                while (responseBytes.size < 2 && System.currentTimeMillis() < deadline && session.isSnapshotMode) {
                    val received = withTimeoutOrNull(250.milliseconds) {
                        session.snapshotChannel?.receive()
                    }
                    if (received != null) {
                        responseBytes += received
                    }
                }

                // Only the first two bytes are used, and extra bytes are flushed at the top of the
                // next cycle. If unpacking fails, the offset stays put and the address is
                // requested again without a log line.
                if (responseBytes.size >= 2) {
                    val resp = responseBytes.copyOfRange(0, 2)
                    val unpacked = FrameParser.unpackEepromResponse(resp)
                    if (unpacked != null) {
                        session.snapshotBuffer?.write(unpacked)
                        offset += 1

                        // Progress counts addresses done, up to 0x8800, which matches
                        // snapshotTotalBytes.
                        m.uiState.update { it.copy(snapshotBytesReceived = offset) }
                    }
                } else {
                    Log.w("MainActivity", "Snapshot timeout at 0x${"%04X".format(addr)} (got ${responseBytes.size}/2 bytes), retrying...")
                }
            }

            // Only a complete, uncancelled read calls finish. The empty array means the result
            // comes entirely from snapshotBuffer.
            if (session.isSnapshotMode && offset >= totalSize) {
                m.runOnUiThread { finishSnapshotDownload(session, byteArrayOf()) }
            }
        }
    }

    /**
     * Clearing the flags makes a running download loop exit without calling finish; dropping the
     * buffer discards what was read, and the dialog closes.
     */
    fun cancelSnapshotDownload(session: DeviceSession?) {
        val m = activity
        session?.isSnapshotMode = false
        m.usbListener?.isSnapshotMode = false
        session?.snapshotBuffer = null
        
        m.uiState.update { it.copy(isDownloadingSnapshot = false, snapshotBytesReceived = 0) }
        
        com.google.android.material.snackbar.Snackbar.make(m.window.decorView.findViewById<View>(android.R.id.content), "Скачивание снимка отменено", com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Clears the flags, takes the accumulated buffer, and either saves and shares it as a snapshot
     * file or tells the user that no data arrived. If the buffer is already null, the passed bytes
     * alone are used.
     */
    fun finishSnapshotDownload(session: DeviceSession, bytes: ByteArray): Any {
        val m = activity
        session.isSnapshotMode = false
        m.usbListener?.isSnapshotMode = false
        val bufferStream = session.snapshotBuffer

        // Data comes in chunks via snapshotChannel → written to bufferStream in startSnapshotDownload loop.
        // Any bytes passed in are appended before the accumulated buffer is taken.
        if (bufferStream != null && bytes.isNotEmpty()) {
            try { bufferStream.write(bytes) } catch (e: Exception) {}
        }
        val data = bufferStream?.toByteArray() ?: bytes
        session.snapshotBuffer = null
        m.uiState.update { it.copy(isDownloadingSnapshot = false, snapshotBytesReceived = 0) }

        return if (data.isNotEmpty()) {
            m.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val meta = SnapshotManager.saveSnapshot(m, session.deviceId, data)
                    // The file shared is filesDir/snapshots/<fileName>, built from the metadata
                    // that saveSnapshot returns.
                    val file = File(m.filesDir, "snapshots/${meta.fileName}")
                    m.runOnUiThread {
                        m.shareSnapshotFile(file)
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "Save snapshot file failed", e)
                }
            }
        } else {
            m.runOnUiThread {
                com.google.android.material.snackbar.Snackbar.make(m.window.decorView.findViewById<View>(android.R.id.content), "Прибор не передал данные снимка", com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uses the same setup as startSnapshotDownload, but covers a smaller address range and reads
     * it in batches, with its own dialog title and a total of 5420.
     */
    fun startHistoryDownload(session: DeviceSession): Job {
        val m = activity
        val inputId = m.uiState.value.currentDeviceIdInput
        var targetDeviceId = inputId.ifEmpty { session.deviceId }
        if (targetDeviceId.isEmpty()) targetDeviceId = "6175"
        session.deviceId = targetDeviceId

        session.isSnapshotMode = true
        m.usbListener?.isSnapshotMode = true
        session.snapshotBuffer = ByteArrayOutputStream()
        session.snapshotChannel = Channel(Channel.UNLIMITED)

        m.uiState.update { it.copy(currentDeviceIdInput = targetDeviceId, isDownloadingSnapshot = true, snapshotBytesReceived = 0, snapshotDialogTitle = "Скачивание архива измерений", snapshotTotalBytes = 5420) }

        return m.lifecycleScope.launch(Dispatchers.IO) {
            val port = session.usbPort
            try {
                port?.dtr = false
                port?.rts = false
            } catch (e: Exception) {}

            // History memory bounds: 0x3C16..0x5142.
            val addrStart = 0x3C16
            val addrEnd = 0x5142
            // 0x5142 - 0x3C16 = 20802 - 15382 = 5420 addresses, which matches snapshotTotalBytes set
            // above.
            val totalSize = 5420  // 0x5142 - 0x3C16
            var offset = 0
            // USB sends 8 read commands per batch, other transports one
            val chunkSize = if (session.isUsb) 8 else 1
            Log.d("MainActivity", "History: starting EEPROM read 0x${addrStart.toString(16).uppercase()}..0x${addrEnd.toString(16).uppercase()} for ID $targetDeviceId...")

            while (session.isSnapshotMode && offset < totalSize) {
                // The last batch shrinks to fit. For example, at offset 5416 it is min(8, 4) = 4
                // commands, expecting 8 reply bytes.
                val currentBatch = minOf(chunkSize, totalSize - offset)
                val batchSize = currentBatch * 2

                // Flush stale
                while (session.snapshotChannel?.tryReceive()?.isSuccess == true) { }

                // The commands are joined in address order. For example, offset 0 on USB requests
                // 0x3C16 through 0x3C1D in one write.
                val command = ByteArrayOutputStream()
                for (i in 0 until currentBatch) {
                    val addr = addrStart + offset + i
                    command.write(FrameParser.buildEepromReadCmd(targetDeviceId, addr))
                }

                try {
                    // USB writes time out after 1000 ms; other transports write to the socket
                    // stream with no timeout.
                    if (session.isUsb) port?.write(command.toByteArray(), 1000)
                    else session.socket?.outputStream?.write(command.toByteArray())
                } catch (e: Exception) {
                    Log.e("MainActivity", "History EEPROM write error at $offset", e)
                }

                var responseBytes = ByteArray(0)
                // Replies are awaited for 1200 ms by polling tryReceive with 2 ms pauses, not by a
                // suspending receive.
                val deadline = System.currentTimeMillis() + 1200
                while (responseBytes.size < batchSize && System.currentTimeMillis() < deadline && session.isSnapshotMode) {
                    val received = session.snapshotChannel?.tryReceive()?.getOrNull()
                    if (received != null) {
                        responseBytes += received
                    } else {
                        kotlinx.coroutines.delay(2)
                    }
                }

                // Pairs are taken from the front. An odd trailing byte is not used, and the
                // channel is flushed before the next batch. The offset advances only past the
                // pairs that unpack, so the rest of the batch is requested again.
                var numReceived = responseBytes.size / 2
                if (numReceived > 0) {
                    for (i in 0 until numReceived) {
                        val slice = responseBytes.copyOfRange(i * 2, i * 2 + 2)
                        val unpacked = FrameParser.unpackEepromResponse(slice)
                        // For example, with 16 bytes received and pair 3 failing to unpack,
                        // numReceived becomes 3, so offset advances by 3 and the next batch starts
                        // at the failed address.
                        if (unpacked != null) session.snapshotBuffer?.write(unpacked) else { numReceived = i; break }
                    }
                    offset += numReceived

                    m.uiState.update { it.copy(snapshotBytesReceived = offset) }
                } else {
                    Log.w("MainActivity", "History timeout at 0x${"%04X".format(addrStart + offset)} (got ${responseBytes.size}/$batchSize), retrying...")
                    // A short pause before retrying the same batch after a timeout.
                    kotlinx.coroutines.delay(20)
                }
            }

            // As with snapshots, only a full, uncancelled read finishes, with an empty array so
            // the buffer is the whole result.
            if (session.isSnapshotMode && offset >= totalSize) {
                m.runOnUiThread { finishHistoryDownload(session, byteArrayOf()) }
            }
        }
    }

    /**
     * Resets the download state, places the read bytes into a full-size image, and asks whether to
     * import the parsed measurements into the notebook.
     */
    fun finishHistoryDownload(session: DeviceSession, bytes: ByteArray): Any {
        val m = activity
        session.isSnapshotMode = false
        m.usbListener?.isSnapshotMode = false
        val bufferStream = session.snapshotBuffer

        // Data comes in chunks via snapshotChannel → written to bufferStream in startHistoryDownload loop.
        // Any bytes passed in are appended before the accumulated buffer is taken.
        if (bufferStream != null && bytes.isNotEmpty()) {
            try { bufferStream.write(bytes) } catch (e: Exception) {}
        }
        val data = bufferStream?.toByteArray() ?: bytes
        session.snapshotBuffer = null
        m.uiState.update { it.copy(isDownloadingSnapshot = false, snapshotBytesReceived = 0) }

        return if (data.isNotEmpty()) {
            // Place the history bytes at their EEPROM offset inside a full 0x8800-byte dump
            val historyStart = 0x3C16
            // Unread bytes are filled with 0xFF. The copy is capped at 0x8800 − 0x3C16 = 34816 −
            // 15382 = 19434 bytes, so oversized data cannot run past the image.
            val fullDump = ByteArray(0x8800) { 0xFF.toByte() }
            val copyLen = minOf(data.size, 0x8800 - historyStart)
            System.arraycopy(data, 0, fullDump, historyStart, copyLen)

            // There is one option, checked by default: skip records whose fat is below 0.1%.
            val options = arrayOf("Пропускать промывку/воду (Жир < 0.1%)")
            val checked = booleanArrayOf(true)

            com.google.android.material.dialog.MaterialAlertDialogBuilder(m)
                .setTitle("Импорт из прибора")
                .setMultiChoiceItems(options, checked) { _, which, isChecked ->
                    checked[which] = isChecked
                }
                .setPositiveButton("Импортировать") { _, _ ->
                    val shouldFilter = checked[0]
                    // Parsing and saving run on the IO dispatcher after the dialog is confirmed; a
                    // record with null fat counts as 0.0, so the filter removes it.
                    m.lifecycleScope.launch(Dispatchers.IO) {
                        val parsed = HistoryDumpParser.parseMeasurementsFromDump(fullDump, session.deviceId)
                        val finalRecords = if (shouldFilter) parsed.filter { (it.fat ?: 0.0) >= 0.1 } else parsed

                        if (finalRecords.isEmpty()) {
                            m.runOnUiThread {
                                com.google.android.material.snackbar.Snackbar.make(m.window.decorView.findViewById<View>(android.R.id.content), "В памяти прибора нет подходящих измерений", com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
                            }
                            return@launch
                        }

                        // Records are saved one by one, then both notebook views reload.
                        finalRecords.forEach {
                            m.mainViewModel.saveMeasurement(it)
                        }

                        m.mainViewModel.loadNotebookEntries()
                        m.notebookViewModel.reload()

                        // The skipped count is reported only when filtering was on and removed at
                        // least one record.
                        val skippedCount = parsed.size - finalRecords.size
                        val msg = if (shouldFilter && skippedCount > 0) {
                            "Импортировано: ${finalRecords.size} замеров (пропущено воды: $skippedCount)"
                        } else {
                            "Успешно импортировано ${finalRecords.size} замеров в Блокнот!"
                        }

                        m.runOnUiThread {
                            com.google.android.material.snackbar.Snackbar.make(m.window.decorView.findViewById<View>(android.R.id.content), msg, com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show()
                            // After a successful import, the UI switches to tab index 2.
                            m.uiState.update { it.copy(selectedTab = 2) }
                        }
                    }
                }
                .setNegativeButton("Отмена", null)
                .show()
        } else {
            // Shown when both the buffer and the passed bytes are empty, for example after a
            // cancelled download.
            com.google.android.material.snackbar.Snackbar.make(m.window.decorView.findViewById<View>(android.R.id.content), "Прибор не передал данные измерений", com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show()
        }
    }

}
