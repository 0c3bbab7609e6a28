package com.example.clever_2

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.example.clever_2.core.protocol.FrameParser
import com.example.clever_2.core.protocol.Frames
import com.hoho.android.usbserial.driver.CdcAcmSerialPort
import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset

/**
 * The phone's USB host is Robolectric's UsbManager; the test plays the analyser at the cable's
 * end: it reads the commands the app sends and answers in the analyser's formats.
 */
@RunWith(RobolectricTestRunner::class)
class UsbTest : AppTestBase() {
    private val usbManager get() = app.getSystemService(Context.USB_SERVICE) as UsbManager

    /** A serial cable: one data interface with a bulk IN and a bulk OUT endpoint (1-byte packets). */
    private fun cable(): UsbDevice {
        val intf = UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)))
        val config = UsbConfiguration(1, "serial", 0, 50).apply { setInterfaces(arrayOf(intf)) }
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "Клевер", "Анализатор", "1.0",
            arrayOf(config), "0001", false, false, false, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "0001" })
    }

    private fun waitFor(what: String, rounds: Int = 300, condition: () -> Boolean) {
        repeat(rounds) { if (condition()) return; Thread.sleep(20); Ui.idle(50) }
        throw AssertionError("timed out: $what")
    }

    private fun plugIn(activity: MainActivity): DeviceSession {
        shadowOf(usbManager).addOrUpdateUsbDevice(cable(), true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        waitFor("usb session") { activity.activeSessions["USB_PORT"] != null }
        return activity.activeSessions["USB_PORT"]!!
    }

    private fun connection(session: DeviceSession): UsbDeviceConnection =
        ReflectionHelpers.getField(session.usbPort!!, "connection")

    /**
     * Puts bytes on the cable towards the phone. Robolectric's pipe wakes its reader only on a
     * flush (otherwise after a second), so the pipe is flushed as a cable delivers at once.
     */
    private fun feed(session: DeviceSession, bytes: ByteArray) {
        shadowOf(connection(session)).writeIncomingData(bytes)
        val request: android.hardware.usb.UsbRequest = ReflectionHelpers.getField(session.usbPort!!, "request")
        ReflectionHelpers.getField<java.io.OutputStream>(org.robolectric.shadow.api.Shadow.extract<Any>(request), "incomingDataPipedOutputStream").flush()
    }

    /** Bytes arriving from the analyser; the app hears them after its 1.5 s quiet time. */
    private fun send(session: DeviceSession, bytes: ByteArray) {
        feed(session, bytes)
        Thread.sleep(100)
        Ui.idle(1700)
    }

    /** The analyser's memory: answers each EEPROM read the app sends, until the test ends. */
    private fun answerEepromReads(session: DeviceSession, memory: ByteArray) {
        val out: InputStream = shadowOf(connection(session)).outgoingDataStream
        // The app's writes are read as they arrive (a blocking read on this pipe waits a second).
        fun read(n: Int) = ByteArray(n).also { b ->
            var got = 0
            while (got < n) if (out.available() > 0) got += out.read(b, got, minOf(n - got, out.available())) else Thread.sleep(0, 200_000)
        }
        Thread {
            while (true) {
                val head = read(5)
                val cmd = head[4].toInt()
                if (cmd == 0x0A || cmd == 0x0B) {
                    val a = read(4)
                    val addr = a.foldIndexed(0) { i, acc, x -> acc or ((x.toInt() and 0xF) shl (4 * i)) } + if (cmd == 0x0B) 2048 else 0
                    val v = memory[addr].toInt() and 0xFF
                    feed(session, byteArrayOf((v and 0xF).toByte(), (v shr 4).toByte()))
                } else read(1) // the checksum of a poll or ack
            }
        }.apply { isDaemon = true }.start()
    }

    /** The menu opens the settings; the service centre's choice comes back through them. */
    private fun serviceResult(activity: MainActivity, action: String) {
        shadowOf(activity).clickMenuItem(1)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, Intent().putExtra("ACTION", action))
        Ui.idle()
    }

    @Test
    fun attachedCableOpensAtNineSixHundredEightE1WithAHeader() {
        returningUser()
        val activity = launchMain().get()
        val session = plugIn(activity)
        val port = session.usbPort as CdcAcmSerialPort
        assertEquals(listOf(9600, 8, 1, UsbSerialPort.PARITY_EVEN), listOf(port.baudRate, port.dataBits, port.stopBits, port.parity))
        assertTrue(port.dtr && port.rts)
        assertTrue(activity.sessionList.first().isHeader)
        assertEquals("🔌 Подключен USB-кабель", activity.sessionList.first().rawData)

        // pulling the cable ends the session
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)); Ui.idle()
        assertTrue(activity.activeSessions.isEmpty())
    }

    @Test
    fun textReportIsSavedEverywhereAndRenamesTheDevice() {
        returningUser()
        prefs.edit().putString("known_devices_list", "USB_PORT|USB Анализатор Клевер 6175|6175|2|0|1|0").commit()
        val activity = launchMain().get()
        val session = plugIn(activity)
        val report = "Клевер-2\r\n№ 1234\r\nЖир, %: 3,50\r\nБелок, %: 3,10\r\nПлотность: 1028,5\r\n"
        send(session, report.toByteArray(Charset.forName("IBM866")))
        waitFor("feed") { activity.sessionList.size == 2 }
        assertTrue(activity.sessionList[1].rawData, activity.sessionList[1].rawData.contains("Жир    :  3.50%"))
        waitFor("notebook") { activity.uiState.value.notebookEntries.size == 1 }
        val rows = runBlocking { activity.db.measurementDao().getAllMeasurements().first() }
        assertEquals(3.5, rows.single().fat!!, 1e-9)
        assertEquals("1234", rows.single().deviceId)
        assertEquals("1234", session.deviceId)
        assertEquals(listOf("USB Анализатор Клевер 1234" to "1234"), activity.knownDevices.map { it.name to it.id })
    }

    @Test
    fun binaryFrameGivesAFeedRowAndStampsTheResponse() {
        returningUser()
        val activity = launchMain().get()
        val session = plugIn(activity)
        send(session, Frames.measurement(4, listOf(20.0, 4.25, 8.5, 1029.0), "6191"))
        waitFor("row") { activity.sessionList.size == 2 }
        assertEquals(4.25, activity.sessionList[1].metrics!!["fat"]!!, 1e-4)
        assertTrue(session.lastResponseTime > 0)
    }

    @Test
    fun memorySnapshotIsSavedAndSharedAndCanBeCancelled() {
        returningUser()
        val activity = launchMain().get()
        val session = plugIn(activity)
        val memory = ByteArray(0x8800) { (it * 7 + 3).toByte() }
        answerEepromReads(session, memory)
        serviceResult(activity, "START_SNAPSHOT")
        assertTrue(Ui.shows("Скачивание снимка памяти"))
        waitFor("download", rounds = 3000) { !activity.uiState.value.isDownloadingSnapshot }
        val dir = File(activity.filesDir, "snapshots")
        waitFor("file") { SnapshotManager.getSavedSnapshots(activity).isNotEmpty() }
        val meta = SnapshotManager.getSavedSnapshots(activity).single()
        assertArrayEquals(memory, File(dir, meta.fileName).readBytes())
        var share: Intent? = null
        // the settings screen opened by serviceResult is on the list too, and may come first
        waitFor("share") { share = shadowOf(activity).nextStartedActivity ?: share; share?.action == Intent.ACTION_CHOOSER }
        assertEquals(Intent.ACTION_CHOOSER, share!!.action)
        assertEquals(Intent.ACTION_SEND, (share!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.action)

        // a second download, cancelled from the progress dialog, leaves no file
        serviceResult(activity, "START_SNAPSHOT")
        Ui.idle(200)
        Ui.click("Отмена")
        assertFalse(session.isSnapshotMode)
        Thread.sleep(300); Ui.idle()
        assertEquals(1, SnapshotManager.getSavedSnapshots(activity).size)
    }

    @Test
    fun historyDownloadImportsMeasurementsSkippingWater() {
        returningUser()
        val activity = launchMain().get()
        val session = plugIn(activity)
        val memory = ByteArray(0x8800) { 0xFF.toByte() }
        memory[15382] = 16; memory[15382 + 17] = 3; memory[15382 + 18] = 2
        fun slot(i: Int, fat: ByteArray, day: Int) {
            val off = 15401 + i * 54
            memory[off] = 5
            for (k in 1..48) memory[off + k] = 0
            fat.copyInto(memory, off + 1)
            Frames.bytes(0x30, 0x14, day, 0x12, 0x24).copyInto(memory, off + 49)
        }
        slot(0, Frames.bytes(0x00, 0x00, 0x60, 0x01), 0x21) // 3.5 % fat
        slot(1, Frames.bytes(0x00, 0x48, 0x00, 0x0A), 0x22) // 1028.5 in the fat place: a second sample
        slot(2, Frames.bytes(0x00, 0x00, 0x00, 0x00), 0x23) // water: no fat, only temperature below
        memory[15401 + 2 * 54 + 41] = 0x00; memory[15401 + 2 * 54 + 43] = 0x60; memory[15401 + 2 * 54 + 44] = 0x01
        answerEepromReads(session, memory)
        feed(session, "Жир: 3,1\r\n".toByteArray()) // read, but still being collected when the download starts
        Thread.sleep(200); Ui.idle(500)
        serviceResult(activity, "START_HISTORY")
        waitFor("download") { !activity.uiState.value.isDownloadingSnapshot }
        assertTrue(Ui.shows("Импорт из прибора")) // the dialog is drawn on the next frame
        Ui.clickView("Импортировать")
        waitFor("imported") { activity.uiState.value.selectedTab == 2 }
        assertTrue(Ui.shows("Импортировано: 2 замеров (пропущено воды: 1)"))
        waitFor("notebook") { activity.uiState.value.notebookEntries.size == 2 }
        assertEquals(setOf("21.12.2024 14:30", "22.12.2024 14:30"), activity.uiState.value.notebookEntries.map { it.time }.toSet())
        val rows = runBlocking { activity.db.measurementDao().getAllMeasurements().first() }
        assertEquals(2, rows.size)
        assertTrue("the early bytes did not end the download as a snapshot", SnapshotManager.getSavedSnapshots(activity).isEmpty())
    }
}
