/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry serves.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
