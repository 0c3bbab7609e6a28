/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves.
 * A CDC ACM port: line coding and control lines go out as class requests, data as bulk
 * transfers, and reads wait on a UsbRequest queued on the bulk IN endpoint.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort(device))

    companion object {
        private fun bulk(intf: UsbInterface, direction: Int): UsbEndpoint? =
            (0 until intf.endpointCount).map { intf.getEndpoint(it) }
                .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }

        fun dataInterface(device: UsbDevice): UsbInterface? =
            (0 until device.interfaceCount).map { device.getInterface(it) }
                .firstOrNull { bulk(it, UsbConstants.USB_DIR_IN) != null && bulk(it, UsbConstants.USB_DIR_OUT) != null }

        fun bulkIn(intf: UsbInterface) = bulk(intf, UsbConstants.USB_DIR_IN)!!
        fun bulkOut(intf: UsbInterface) = bulk(intf, UsbConstants.USB_DIR_OUT)!!
    }
}

class CdcAcmSerialPort(private val device: UsbDevice) : UsbSerialPort {
    private val dataInterface = CdcAcmSerialDriver.dataInterface(device)!!
    private val writeEndpoint = CdcAcmSerialDriver.bulkOut(dataInterface)
    override val readEndpoint: UsbEndpoint = CdcAcmSerialDriver.bulkIn(dataInterface)
    private var connection: UsbDeviceConnection? = null
    private var request: UsbRequest? = null

    /** The line coding last sent with [setParameters]. */
    var baudRate = 0; private set
    var dataBits = 0; private set
    var stopBits = 0; private set
    var parity = 0; private set

    override var dtr = false
        set(value) { field = value; sendControlLines() }
    override var rts = false
        set(value) { field = value; sendControlLines() }

    private fun conn() = connection ?: throw IOException("Port not open")

    override fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Already open")
        if (!connection.claimInterface(dataInterface, true)) throw IOException("Could not claim data interface")
        this.connection = connection
        request = UsbRequest().also { it.initialize(connection, readEndpoint) }
    }

    /**
     * Class requests go to the data interface id, and no control interface is claimed. The
     * library's CDC ACM port sends them to the communication interface it claims.
     */
    private fun control(request: Int, value: Int, data: ByteArray?) {
        // class request to the interface (bmRequestType 0x21)
        conn().controlTransfer(0x21, request, value, dataInterface.id, data, data?.size ?: 0, 5000)
    }

    /**
     * Baud rate and data bits go into the line coding unchecked. The library rejects a
     * non-positive baud rate and data bits outside 5 to 8.
     */
    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val stop = when (stopBits) { 1 -> 0; 3 -> 1; 2 -> 2; else -> throw IllegalArgumentException("stopBits $stopBits") }
        val coding = byteArrayOf(
            (baudRate and 0xFF).toByte(), (baudRate shr 8 and 0xFF).toByte(),
            (baudRate shr 16 and 0xFF).toByte(), (baudRate shr 24 and 0xFF).toByte(),
            stop.toByte(), parity.toByte(), dataBits.toByte()
        )
        control(0x20, 0, coding) // SET_LINE_CODING
        this.baudRate = baudRate; this.dataBits = dataBits; this.stopBits = stopBits; this.parity = parity
    }

    private fun sendControlLines() {
        control(0x22, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null) // SET_CONTROL_LINE_STATE
    }

    override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
        // CDC ACM has no buffer purge request
    }

    /**
     * The timeout is ignored: the read waits on the queued request with no limit. The library ends
     * a read with a nonzero timeout after that many milliseconds.
     */
    override fun read(dest: ByteArray, timeout: Int): Int {
        val req = request ?: return -1
        val buffer = ByteBuffer.wrap(dest, 0, minOf(dest.size, readEndpoint.maxPacketSize.coerceAtLeast(1)))
        if (!req.queue(buffer)) return -1
        if (conn().requestWait() !== req) return -1
        return buffer.position()
    }

    override fun write(src: ByteArray, timeout: Int) {
        val n = conn().bulkTransfer(writeEndpoint, src, src.size, timeout)
        if (n != src.size) throw IOException("Wrote $n of ${src.size} bytes")
    }

    override fun close() {
        val c = connection ?: throw IOException("Already closed")
        request?.close()
        request = null
        connection = null
        c.releaseInterface(dataInterface)
        c.close()
    }
}
