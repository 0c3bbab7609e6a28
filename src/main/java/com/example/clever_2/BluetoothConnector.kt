/*
 * Bonds with a Bluetooth Classic device if needed, then opens an RFCOMM socket, trying up to three
 * ways. connect blocks the calling thread with sleeps and socket connects. It reports progress,
 * success and failure through the constructor callbacks and also returns the socket or null. Every
 * exception, including a failed bond, ends in onFailure and a null return.
 */
package com.example.clever_2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Build
import android.util.Log
import java.util.UUID

class BluetoothConnector(
    private val onProgress: (String) -> Unit,
    private val onSocketReady: (BluetoothSocket) -> Unit,
    private val onFailure: (Exception) -> Unit
) {
    companion object {
        private const val TAG = "BluetoothConnector"
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    // Bonds if needed, then opens an RFCOMM socket; results go through the callbacks
    fun connect(device: BluetoothDevice, pinReset: () -> Unit): BluetoothSocket? {
        try {
            // Step 1: Pairing/Bonding
            val currentState = device.bondState
            if (currentState != BluetoothDevice.BOND_BONDED) {
                onProgress("Настройка защищенного соединения...")
                // pinReset runs before createBond, so it is done before any pairing request the
                // bond may raise.
                pinReset()

                // A false result does not abort; the wait loops and the bond check below decide
                // the outcome.
                if (!device.createBond()) {
                    // This could be a real failure OR already in progress
                    Log.w(TAG, "createBond() returned false - maybe already bonding?")
                }

                // Each counter allows 300 polls of 100 ms, about 30 s. With both loops and the 1 s
                // pause, the bond wait can reach about 61 s.
                var lateRemaining = 300
                var remaining = 300
                // Wait while bonding (max 30s)
                while (device.bondState == BluetoothDevice.BOND_BONDING && remaining-- > 0) {
                    Thread.sleep(100)
                }

                // If bonding already ended in failure, this costs only the 1 s sleep, because the
                // second loop exits at once.
                if (device.bondState != BluetoothDevice.BOND_BONDED) {
                    // One last chance for slow systems
                    Thread.sleep(1000)
                    while (device.bondState == BluetoothDevice.BOND_BONDING && lateRemaining-- > 0) {
                        Thread.sleep(100)
                    }
                }
            }

            if (device.bondState != BluetoothDevice.BOND_BONDED) {
                throw Exception("Не удалось выполнить сопряжение. Проверьте PIN (1234/0000) или удалите прибор из настроек Bluetooth.")
            }

            // Step 2: Stabilization delay
            Thread.sleep(200)

            // Step 3: Socket Connection (Try 3 methods)
            var socket: BluetoothSocket? = null
            // It is also set when createSocket returns null, in which case the null check below
            // throws.
            var connectionSuccess = false

            // Method 1: Standard SPP socket
            try {
                socket = createSocket(device)
                socket?.connect()
                connectionSuccess = true
            } catch (e: Exception) {
                // A failed socket is closed before the next attempt opens a new one.
                socket?.close()
            }

            // This method sets no success flag; on success, socket simply holds the connected
            // socket.
            if (!connectionSuccess) {
                // Method 2: Retry with a fresh SPP socket
                try {
                    socket = createSocket(device)
                    socket?.connect()
                } catch (e: Exception) {
                    socket?.close()
                    // Method 3: Fallback (Channel 1 legacy hack)
                    try {
                        socket = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                            .invoke(device, 1) as BluetoothSocket
                        socket.connect()
                    } catch (e1: Exception) {
                        socket?.close()
                        // The rethrown channel-1 error reaches the outer catch; errors from the
                        // first two methods are not reported.
                        throw e1
                    }
                }
            }

            if (socket == null) {
                throw Exception("Не удалось открыть сокет")
            }

            // The same socket goes to the callback and to the caller.
            onSocketReady(socket)
            return socket

        } catch (e: Exception) {
            // InterruptedException from the sleeps also ends here.
            onFailure(e)
            return null
        }
    }

    private fun createSocket(device: BluetoothDevice): BluetoothSocket? {
        // From Android 13 an insecure RFCOMM socket is used; earlier versions use the secure
        // variant.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        } else {
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        }
    }
}
