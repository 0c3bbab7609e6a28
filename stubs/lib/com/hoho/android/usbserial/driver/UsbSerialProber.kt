/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves.
 * The prober accepts any device that offers a CDC-style data interface: one bulk IN and one bulk
 * OUT endpoint.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbSerialProber {

    fun findAllDrivers(usbManager: UsbManager?): List<UsbSerialDriver> =
        usbManager?.deviceList?.values.orEmpty().mapNotNull { probeDevice(it) }

    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        if (CdcAcmSerialDriver.dataInterface(device) != null) CdcAcmSerialDriver(device) else null

    companion object {
        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
