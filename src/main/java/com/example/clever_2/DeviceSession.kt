/*
 * Holds the mutable per-connection state of one device, reached through either a Bluetooth socket
 * or a USB serial port as isUsb tells. The @Volatile flags stay visible across threads without
 * locking, while accum and the snapshot fields are plain unsynchronized state.
 */
package com.example.clever_2

import android.bluetooth.BluetoothSocket
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.channels.Channel

class DeviceSession(
    val device: Any?,
    var deviceId: String,
    var socket: BluetoothSocket? = null,
    var usbPort: UsbSerialPort? = null,
    @Volatile var isConnected: Boolean = false,
    var lastBuffer: ByteArray? = null,
    var isUsb: Boolean = false,
    @Volatile var isConfirmed: Boolean = false,
    @Volatile var isAwaitingResponse: Boolean = false,
    var lastResponseTime: Long = 0L,
    var lastPollTime: Long = 0L,
    val accum: MutableList<Byte> = mutableListOf(),
    @Volatile var isSnapshotMode: Boolean = false,
    var snapshotBuffer: ByteArrayOutputStream? = null,
    var snapshotChannel: Channel<ByteArray>? = null
)
