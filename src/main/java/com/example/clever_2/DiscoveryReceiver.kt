/*
 * Handles Bluetooth broadcasts for discovery, pairing, bonding and adapter power, and passes each
 * result to callbacks supplied by the owner. A found device updates the RSSI of known devices and
 * feeds the RSSI and auto-connect handlers. It is then added to the shared found-MAC set; if its
 * signal is in range it also updates the last-seen map, and if isKleverDevice accepts it, it is
 * reported as a discovery result. Pairing uses a per-device PIN index kept in SharedPreferences: a
 * pairing request sets the PIN that index selects, and a failed bond at index 0 moves the index to
 * 1 and bonds again.
 */
package com.example.clever_2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.example.clever_2.core.model.KnownDevice

/**
 * The set and map are passed in and changed in place, so the owner shares their contents with this
 * receiver.
 */
class DiscoveryReceiver(
    private val knownDevices: () -> List<KnownDevice>,
    private val foundDeviceMacs: MutableSet<String>,
    private val deviceLastSeen: MutableMap<String, Long>,
    private val prefsProvider: () -> SharedPreferences,
    private val isKleverDevice: (BluetoothDevice, String?) -> Boolean,
    private val onMainRssiUpdate: (String, Int, Int) -> Unit,
    private val onRssiFound: (BluetoothDevice, Int) -> Unit,
    private val onAutoConnectFound: (BluetoothDevice, Int) -> Unit,
    private val onDiscoveryFinished: () -> Unit,
    private val onDiscoveryDeviceFound: (BluetoothDevice, Int, String?) -> Unit,
    private val onAdapterStateChanged: (Int) -> Unit
) : BroadcastReceiver() {

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // API 33 added the typed getParcelableExtra, and older versions use the deprecated
                // untyped form; an intent without a device ends handling here.
                val device: BluetoothDevice = (if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }) ?: return
                
                // RSSI normally arrives as a short, and Short.MIN_VALUE marks it as missing; in
                // that case an int extra under the same key is tried, with the same sentinel as
                // its default.
                var rssiValue = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE).toInt()
                if (rssiValue == Short.MIN_VALUE.toInt()) {
                    rssiValue = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE.toInt())
                }
                val signalPercent = DeviceNaming.calculateSignalPercent(rssiValue)
                
                // The MAC comparison ignores letter case, so addresses that differ only in upper
                // or lower case still match a known device.
                val foundInKnown = knownDevices().any { it.macAddress.equals(device.address, true) }
                
                if (foundInKnown) {
                    onMainRssiUpdate(device.address, signalPercent, rssiValue)
                }
                
                // Both callbacks run for every found device, before the signal-range and
                // isKleverDevice filters below.
                onRssiFound(device, rssiValue)
                onAutoConnectFound(device, rssiValue)

                foundDeviceMacs.add(device.address)
                // Only an RSSI strictly between -110 and 0 counts as a live sighting; the
                // missing-value sentinel -32768 and a reading of 0 are both skipped, so they
                // update neither the last-seen time nor the discovery callback.
                if (rssiValue < 0 && rssiValue > -110) {
                    deviceLastSeen[device.address] = System.currentTimeMillis()
                    // Falls back to the broadcast's name extra when the device has no cached name.
                    val name = device.name ?: intent.getStringExtra(BluetoothDevice.EXTRA_NAME)
                    if (!isKleverDevice(device, name)) return
                    onDiscoveryDeviceFound(device, signalPercent, name)
                }
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                // The callback runs before the set is cleared, so it can still see every MAC found
                // in this discovery round.
                onDiscoveryFinished()
                foundDeviceMacs.clear()
            }
            BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }
                if (device != null) {
                    val name = device.name ?: intent.getStringExtra(BluetoothDevice.EXTRA_NAME)
                    if (isKleverDevice(device, name)) {
                        try {
                            // Even attempts use 1234, odd attempts use 0000
                            val prefs = prefsProvider()
                            // The index is stored per MAC address and defaults to 0, so a device
                            // never seen before starts with 1234.
                            val idx = prefs.getInt("pin_idx_${device.address}", 0)
                            val pinToUse = if (idx % 2 == 0) "1234" else "0000"
                            Log.d(TAG, "Setting PIN $pinToUse for ${device.address} (idx $idx)")
                            
                            // If setPin or setPairingConfirmation throws, the catch logs the error
                            // and abortBroadcast is skipped, so other receivers still get the
                            // request.
                            val ok = device.setPin(pinToUse.toByteArray())
                            Log.d(TAG, "setPin result: $ok")
                            
                            device.setPairingConfirmation(true)
                            // For an ordered broadcast this keeps lower-priority receivers from
                            // also handling the pairing request.
                            abortBroadcast()
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to set PIN", e)
                        }
                    }
                }
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }
                if (device != null) {
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                    val prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                    Log.d(TAG, "Bond state changed: $prevState -> $state for ${device.address}")
                    
                    // A change from BONDING to NONE means the pairing attempt ended without a
                    // bond, and here it is treated as a rejected PIN.
                    if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                        // Passing null as the name leaves isKleverDevice to decide from the device
                        // alone.
                        if (!isKleverDevice(device, null)) return
                        val prefs = prefsProvider()
                        val idx = prefs.getInt("pin_idx_${device.address}", 0)
                        // Only one retry happens: index 0 becomes 1 before createBond, and apply
                        // updates the in-memory prefs at once, so the next pairing request reads 1
                        // and uses 0000. At index 1 nothing more is tried, and nothing here resets
                        // the index.
                        if (idx == 0) {
                            Log.d(TAG, "First PIN (1234) failed, retrying with 0000")
                            prefs.edit().putInt("pin_idx_${device.address}", 1).apply()
                            device.createBond()
                        } else {
                            Log.w(TAG, "Both PINs (1234/0000) failed for ${device.address}")
                        }
                    }
                }
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Transitional states such as turning on or off are ignored, so the callback hears
                // only the final on and off states.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                    onAdapterStateChanged(state)
                }
            }
        }
    }
}
