/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves.
 * Reads the port on its own thread and hands each chunk to the listener until stopped; a read
 * error ends the loop through onRunError.
 */
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) {

    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    @Volatile private var running = false

    fun start() {
        check(!running) { "already started" }
        running = true
        Thread({
            val buffer = ByteArray(port.readEndpoint.maxPacketSize.coerceAtLeast(1))
            try {
                while (running) {
                    val n = port.read(buffer, 0)
                    if (n < 0) break
                    if (n > 0 && running) listener.onNewData(buffer.copyOf(n))
                }
            } catch (e: Exception) {
                if (running) listener.onRunError(e)
            } finally {
                running = false
            }
        }, "SerialInputOutputManager").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
    }
}
