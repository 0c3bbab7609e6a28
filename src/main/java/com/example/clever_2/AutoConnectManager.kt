/*
 * Runs a repeating Bluetooth Classic discovery loop that picks known physical devices out of scan
 * results and hands them to the host one at a time for connection. startAutoScan posts
 * autoScanRunnable, and performScan starts discovery. The host then forwards each result to
 * onDeviceFound, the end of the scan to onDiscoveryFinished, and each connection outcome to
 * onConnectSuccess or onConnectFailed. Accepted devices pass from candidates into connectionQueue
 * through connectCandidate, which also counts attempts for the per-device backoff.
 * onDiscoveryFinished schedules the next pass, so the loop keeps going only while the host keeps
 * reporting the end of discovery.
 */
package com.example.clever_2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.util.Log
import com.example.clever_2.core.model.KnownDevice
import java.util.LinkedList

/**
 * All Bluetooth state and every UI effect come from these host lambdas; onFirstLaunchDeviceFound
 * may be null, in which case a first-launch match only stops discovery.
 */
class AutoConnectManager(
    private val context: Context,
    private val handler: Handler,
    private val hasPermissions: () -> Boolean,
    private val isConnecting: () -> Boolean,
    private val isAutoConnectionInProgress: () -> Boolean,
    private val hasActiveSession: (String) -> Boolean,
    private val activeSessionsEmpty: () -> Boolean,
    private val knownDevices: () -> List<KnownDevice>,
    private val hasSelectedDevice: () -> Boolean,
    private val runOnUiThread: (() -> Unit) -> Unit,
    private val onScanPhaseChanged: () -> Unit,
    private val onConnectAttempt: (BluetoothDevice) -> Unit,
    private val onIdleHint: () -> Unit,
    private val isFirstLaunch: () -> Boolean = { false },
    private val onFirstLaunchDeviceFound: ((BluetoothDevice, String) -> Unit)? = null
) {
    companion object {
        private const val TAG = "AutoConnect"
        /**
         * The attempt count is cleared only by startAutoScan or onConnectSuccess, so a device that
         * keeps failing is skipped after ten tries.
         */
        private const val MAX_ATTEMPTS = 10
        private const val BACKOFF_STEP_MS = 2_000L
        private const val MAX_BACKOFF_MS = 15_000L
        /**
         * Readings at or below this value are rejected, because the comparisons are strict: -85
         * fails and -84 passes.
         */
        private const val MIN_RSSI = -85
    }

    // Gates the runnable and both discovery callbacks, so events arriving after stopAutoScan are
    // ignored.
    var isAutoScanning = false
        private set

    // Keyed by MAC, this holds the device and its RSSI from the current pass only, because
    // performScan clears it.
    private val candidates = mutableMapOf<String, Pair<BluetoothDevice, Int>>()
    private val attempts = mutableMapOf<String, Int>()
    private val lastAttemptTime = mutableMapOf<String, Long>()
    // A FIFO of devices waiting for onConnectAttempt; connectCandidate rejects a second entry with
    // the same address.
    private val connectionQueue = LinkedList<BluetoothDevice>()
    // Allows only one first-launch prompt until the host calls resetFirstLaunchPromptState.
    private var isFirstLaunchPromptActive = false

    private val autoScanRunnable = Runnable {
        if (isAutoScanning) performScan()
    }

    fun startAutoScan() {
        Log.d(TAG, "AutoConnect: Requesting start")
        isAutoScanning = true
        // Clearing counts lets devices that hit MAX_ATTEMPTS be tried again; lastAttemptTime is
        // kept, but a count of 0 gives a backoff of 0 ms anyway.
        attempts.clear()
        // Removing the pending post first keeps a repeated start from running two loops.
        handler.removeCallbacks(autoScanRunnable)
        handler.post(autoScanRunnable)
        runOnUiThread { onScanPhaseChanged() }
    }

    fun stopAutoScan() {
        Log.d(TAG, "AutoConnect: Stopping")
        isAutoScanning = false
        handler.removeCallbacks(autoScanRunnable)
        candidates.clear()
        connectionQueue.clear()
        runOnUiThread { onScanPhaseChanged() }
    }

    private fun performScan() {
        val btAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // While the adapter is off or permissions are missing, the loop keeps polling every 5 s
        // instead of stopping.
        if (btAdapter == null || !btAdapter.isEnabled || !hasPermissions()) {
            Log.d(TAG, "AutoConnect: BT not ready or no perms, retrying in 5s")
            handler.postDelayed(autoScanRunnable, 5000)
            return
        }

        if (isConnecting()) {
            Log.d(TAG, "AutoConnect: Connection in progress, delaying scan 5s")
            handler.postDelayed(autoScanRunnable, 5000)
            return
        }

        candidates.clear()

        try {
            if (!btAdapter.isDiscovering) {
                Log.d(TAG, "AutoConnect: Starting startDiscovery()")
                // A successful start posts nothing here; the next pass is scheduled only by
                // onDiscoveryFinished.
                if (!btAdapter.startDiscovery()) {
                    Log.w(TAG, "AutoConnect: startDiscovery() failed, retrying in 5s")
                    handler.postDelayed(autoScanRunnable, 5000)
                }
            } else {
                Log.d(TAG, "AutoConnect: Discovery already running, joining existing session")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "AutoConnect: SecurityException", e)
            handler.postDelayed(autoScanRunnable, 5000)
        }
    }

    fun resetFirstLaunchPromptState() {
        isFirstLaunchPromptActive = false
    }

    fun onDeviceFound(device: BluetoothDevice, rssi: Int) {
        if (!isAutoScanning) return
        val mac = device.address ?: return
        if (hasActiveSession(mac)) return
        if (!isUsableRssi(rssi)) return
        if (isManualConfirmDevice(device)) return
        // An unknown device matters only on first launch; a UiHelpers.isKleverDevice match then
        // raises a single prompt, and every other unknown device is ignored.
        if (!isKnownAutoDevice(mac)) {
            if (isFirstLaunch() && !isFirstLaunchPromptActive && UiHelpers.isKleverDevice(device)) {
                isFirstLaunchPromptActive = true
                // The fallback name covers both a null name and a missing permission.
                val name = try { device.name ?: "Клевер" } catch (e: SecurityException) { "Клевер" }
                val autoId = DeviceNaming.getAutoId(name) ?: ""
                val displayName = DeviceNaming.translateNameWithId(name, autoId)
                Log.d(TAG, "AutoConnect: First launch device found: $displayName")
                stopDiscovery()
                runOnUiThread { onFirstLaunchDeviceFound?.invoke(device, displayName) }
            }
            return
        }
        if (!isAttemptAllowed(mac)) return

        candidates[mac] = device to rssi

        // When nothing is connecting and no session is open, the device is tried at once instead
        // of waiting for onDiscoveryFinished.
        if (!isConnecting() && !isAutoConnectionInProgress() && activeSessionsEmpty()) {
            Log.d(TAG, "AutoConnect: Known device found, connecting without waiting for inquiry end")
            stopDiscovery()
            connectCandidate(mac)
            connectNextInQueue()
        }
    }

    private fun stopDiscovery() {
        val btAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return
        try {
            if (btAdapter.isDiscovering) {
                btAdapter.cancelDiscovery()
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "AutoConnect: cancelDiscovery failed", e)
        }
    }

    // A device whose advertised or stored name passes isBiomerAdapter is left out of auto-connect.
    private fun isManualConfirmDevice(device: BluetoothDevice): Boolean {
        val name = try { device.name } catch (e: SecurityException) { null }
        if (DeviceNaming.isBiomerAdapter(name)) return true
        val connectedName = knownDevices().find { it.mac.equals(device.address, ignoreCase = true) }?.name
        return DeviceNaming.isBiomerAdapter(connectedName)
    }

    private fun isKnownAutoDevice(mac: String): Boolean {
        return knownDevices().any {
            it.mac.equals(mac, ignoreCase = true) && !it.isVirtual && !it.isUsb
        }
    }

    // count 0 gives 0 ms, count 1 gives 2 000 ms, count 2 gives 8 000 ms, and count 3 gives 18 000
    // ms, capped at 15 000 ms. Once count reaches MAX_ATTEMPTS the device is refused.
    private fun isAttemptAllowed(mac: String): Boolean {
        val count = attempts[mac] ?: 0
        if (count >= MAX_ATTEMPTS) return false
        // With no record, last is 0, so the elapsed time is huge and only the count limit applies.
        val last = lastAttemptTime[mac] ?: 0L
        // Quadratic backoff per device, capped
        val backoffMs = (count * count * BACKOFF_STEP_MS).coerceAtMost(MAX_BACKOFF_MS)
        return System.currentTimeMillis() - last >= backoffMs
    }

    private fun connectCandidate(mac: String) {
        val deviceEntry = candidates.remove(mac) ?: return
        val device = deviceEntry.first
        if (hasActiveSession(mac)) return
        if (connectionQueue.any { it.address == device.address }) return

        // The attempt is counted at enqueue time, before onConnectAttempt runs.
        attempts[mac] = (attempts[mac] ?: 0) + 1
        lastAttemptTime[mac] = System.currentTimeMillis()
        connectionQueue.add(device)
    }

    fun onDiscoveryFinished() {
        if (!isAutoScanning) return
        Log.d(TAG, "AutoConnect: Discovery finished, processing candidates")

        // Candidates are checked again because sessions or the known list may have changed during
        // discovery.
        val pending = candidates
            .filterKeys { isKnownAutoDevice(it) && !hasActiveSession(it) }
            .filter { it.value.second > MIN_RSSI }
            .toList()

        if (pending.isNotEmpty()) {
            pending.forEach { connectCandidate(it.first) }
            // Only the head of the queue is started here; the rest drain one per onConnectSuccess
            // or onConnectFailed.
            if (!isConnecting()) connectNextInQueue()
        }

        // With no open session the next pass comes after 2.5 s, otherwise after 5 s.
        val delay = if (activeSessionsEmpty()) 2500L else 5000L
        handler.postDelayed(autoScanRunnable, delay)
        runOnUiThread { onScanPhaseChanged() }

        if (
            !isConnecting() &&
            !isAutoConnectionInProgress() &&
            pending.isEmpty() &&
            !hasSelectedDevice() &&
            activeSessionsEmpty()
        ) {
            runOnUiThread { onIdleHint() }
        }
    }

    // Each call starts at most one device, so the queue moves forward only when the host reports
    // an outcome.
    private fun connectNextInQueue() {
        if (connectionQueue.isEmpty()) return
        val dev = connectionQueue.poll() ?: return
        runOnUiThread {
            Log.d(TAG, "AutoConnect: Attempting connection to ${dev.address}")
            onConnectAttempt(dev)
        }
    }

    // Resetting both values drops this device's backoff back to zero for later passes.
    fun onConnectSuccess(mac: String) {
        attempts[mac] = 0
        lastAttemptTime[mac] = 0L
        connectNextInQueue()
    }

    // The attempt count is kept, so repeated failures lengthen the backoff.
    fun onConnectFailed(mac: String) {
        connectNextInQueue()
    }

    // Rejects the Short.MIN_VALUE and Int.MIN_VALUE sentinels, zero or positive values, and
    // anything at or below MIN_RSSI; for example, -60 passes, -90 fails and 0 fails.
    private fun isUsableRssi(rssi: Int): Boolean {
        return rssi != Short.MIN_VALUE.toInt() &&
            rssi != Int.MIN_VALUE &&
            rssi < 0 &&
            rssi > MIN_RSSI
    }
}
