/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves.
 * Only the members the app calls, written from its calls: a serial port carried over Android's
 * own USB API (UsbDeviceConnection bulk transfers and UsbRequest reads).
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.Closeable
import java.io.IOException

interface UsbSerialPort : Closeable {
    /** The bulk IN endpoint that [read] takes data from. */
    val readEndpoint: UsbEndpoint

    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    var dtr: Boolean
    var rts: Boolean

    @Throws(IOException::class)
    fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean)

    /** Blocks until data arrives; returns the number of bytes put into [dest], or -1 once closed. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    @Throws(IOException::class)
    override fun close()

    companion object {
        const val PARITY_EVEN = 2
    }
}
