/*
 * Tracks the signal strength of a set of Bluetooth devices, keyed by upper-cased MAC, from
 * discovery results that are passed in through onDeviceFound. Each reading is smoothed per device,
 * converted to a 0–100 percentage and posted with the MAC to the callback on the main thread.
 * startMonitoring adds a MAC and starts discovery only when monitoring was off, and
 * requestRssiUpdate restarts discovery on demand. Stopping, clearing and the device filter lock on
 * monitoredMacs, which guards the MAC set, the smoothed map and the monitoring flag.
 */
package com.example.clever_2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Manages Bluetooth RSSI lifecycle and signal processing.
 */
class BluetoothRssiManager(
    private val context: Context,
    initialCallback: (String, Int, Int) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    
    @Volatile private var isMonitoring = false
    /**
     * Volatile so that a callback swapped on one thread is seen by work posted to the main thread.
     */
    @Volatile private var onRssiUpdate: (String, Int, Int) -> Unit = initialCallback

    // Map: MAC address -> Smoothed RSSI value
    private val smoothedRssiMap = mutableMapOf<String, Float>()

    private val monitoredMacs = mutableSetOf<String>()

    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    fun setCallback(callback: (String, Int, Int) -> Unit) {
        this.onRssiUpdate = callback
    }

    fun clearCallback() {
        // A no-op rather than null, so updates already posted still run without a null check.
        this.onRssiUpdate = { _, _, _ -> }
    }

    fun startMonitoring(targetMac: String) {
        synchronized(monitoredMacs) {
            val normalized = targetMac.uppercase()
            monitoredMacs.add(normalized)
        }
        
        // Only the first call while monitoring is off starts discovery; later calls just add their
        // MAC to the set.
        if (isMonitoring) return
        
        isMonitoring = true
        Log.d(TAG, "Starting RSSI monitoring loop")
        triggerDiscovery()
    }

    /**
     * Initiates a Bluetooth discovery cycle which updates RSSI for nearby devices.
     */
    private fun triggerDiscovery() {
        try {
            val adapter = bluetoothAdapter
            // Skipped when there is no adapter, a scan is already running, or the scan permission
            // is missing.
            if (adapter != null && !adapter.isDiscovering && hasRequiredPermissions()) {
                adapter.startDiscovery()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied for discovery", e)
        }
    }

    @Synchronized
    fun stopMonitoring(mac: String) {
        val normalized = mac.uppercase()
        synchronized(monitoredMacs) {
            monitoredMacs.remove(normalized)
            smoothedRssiMap.remove(normalized)

            if (monitoredMacs.isEmpty()) {
                isMonitoring = false
            }
        }
        
        handler.post {
            // Reports the stop to the callback as Int.MIN_VALUE with percent -1, using the MAC as
            // passed in rather than upper-cased.
            onRssiUpdate(mac, Int.MIN_VALUE, -1)
        }
    }

    @Synchronized
    fun stopMonitoring() {
        // Only clears the flag; the MACs and smoothed values stay, so the next startMonitoring
        // resumes with the same set.
        synchronized(monitoredMacs) {
            isMonitoring = false
        }
    }

    /**
     * Completes cleanup of the manager.
     */
    fun destroy() {
        synchronized(monitoredMacs) {
            monitoredMacs.clear()
            smoothedRssiMap.clear()
            isMonitoring = false
        }
        // Drops every pending callback post on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    private fun hasRequiredPermissions(): Boolean {
        // API 31 and above check BLUETOOTH_SCAN; older versions check fine location instead.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * To be called when a device is found during discovery.
     */
    fun onDeviceFound(device: BluetoothDevice, rssi: Int) {
        val mac = device.address.uppercase()

        synchronized(monitoredMacs) {
            // Returns from onDeviceFound itself, so readings for devices that are not monitored
            // never reach the smoothing step.
            if (!isMonitoring || !monitoredMacs.contains(mac)) return
        }

        // Sentinel readings are dropped, so the stored smoothed value stays unchanged.
        if (rssi == Int.MIN_VALUE || rssi == -32768) {
            Log.d(TAG, "RSSI MIN_VALUE received for $mac, keeping last known value.")
            return
        }
        
        val smoothedRssi = applySmoothing(mac, rssi)
        val percent = calculateSignalPercent(smoothedRssi.toInt())

        handler.post {
            onRssiUpdate(mac, smoothedRssi.toInt(), percent)
        }
    }

    /**
     * Exponential moving average: the first reading is stored as is; then, with last -80 and new
     * -60, 0.6×-60 + 0.4×-80 gives -68.
     */
    private fun applySmoothing(mac: String, newRssi: Int): Float {
        val lastSmoothed = smoothedRssiMap[mac]
        val newSmoothed = if (lastSmoothed == null) {
            newRssi.toFloat()
        } else {
            (SMOOTHING_ALPHA * newRssi) + ((1 - SMOOTHING_ALPHA) * lastSmoothed)
        }
        smoothedRssiMap[mac] = newSmoothed
        return newSmoothed
    }

    fun calculateSignalPercent(rssi: Int): Int {
        // Zero or positive values count as invalid and give 0.
        if (rssi == Int.MIN_VALUE || rssi >= 0 || rssi == -32768) return 0
        
        // Linear between -100 and -45, with integer division: -70 gives 30×100/55 = 54.
        return when {
            rssi >= RSSI_EXCELLENT -> 100  // -45 dBm и выше — полная сила
            rssi <= RSSI_POOR -> 0          // -100 dBm и ниже — минимум
            else -> {
                ((rssi - RSSI_POOR) * 100 / (RSSI_EXCELLENT - RSSI_POOR)).coerceIn(0, 100)
            }
        }
    }

    fun getLastRssi(mac: String): Int? {
        // toInt truncates toward zero, so -68.6 becomes -68.
        return smoothedRssiMap[mac.uppercase()]?.toInt()
    }

    fun getLastPercent(mac: String): Int {
        val rssi = getLastRssi(mac)
        // -1 means no reading yet, which keeps it apart from a genuine 0 percent.
        return if (rssi != null) {
            calculateSignalPercent(rssi)
        } else {
            -1
        }
    }

    fun isMonitoringActive(): Boolean = isMonitoring

    fun requestRssiUpdate() {
        // Retriggering discovery if it's currently monitoring to get fresh values
        if (isMonitoring && monitoredMacs.isNotEmpty()) {
            triggerDiscovery()
        }
    }

    companion object {
        private const val TAG = "RssiManager"
        private const val RSSI_EXCELLENT = -45
        private const val RSSI_POOR = -100
        private const val SMOOTHING_ALPHA = 0.6f
    }
}
