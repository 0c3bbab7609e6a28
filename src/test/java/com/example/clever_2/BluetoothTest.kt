/*
 * Plays the analyser against the app over Robolectric's Bluetooth. Devices are announced with
 * ACTION_FOUND broadcasts, and connections open shadow sockets. The test writes analyser frames
 * into a socket's input feeder and reads the app's commands from its output sink. Each test grants
 * permissions and turns the adapter on first, and waitFor polls conditions that background threads
 * set, failing with a named timeout. written keeps every byte drained from the sink in wire, so
 * sent checks the whole history until wire is reset.
 */
package com.example.clever_2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.example.clever_2.core.protocol.FrameParser
import com.example.clever_2.core.protocol.Frames
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone's side is Robolectric's Bluetooth; the test plays the analyser at the socket's end. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest : AppTestBase() {
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun bluetoothOn() {
        // Grants every permission the app requests, so scanning and connecting are not stopped by
        // permission checks.
        shadowOf(app).grantPermissions(*UiHelpers.getRequiredPermissions())
        shadowOf(adapter).setEnabled(true)
    }

    private fun analyser(mac: String, name: String): BluetoothDevice = adapter.getRemoteDevice(mac).also {
        shadowOf(it).setName(name)
        shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
    }

    /**
     * The RSSI goes in as a Short, the type that the ACTION_FOUND extra carries.
     */
    private fun found(device: BluetoothDevice, rssi: Int) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()))
        Ui.idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Makes up to 200 tries, 25 ms apart, before throwing with the name of the awaited
        // condition.
        repeat(200) { if (condition()) return; Thread.sleep(25); Ui.idle(50) }
        throw AssertionError("timed out: $what")
    }

    /**
     * Reading the sink consumes its bytes, so everything read is kept here for later checks.
     */
    private val wire = java.io.ByteArrayOutputStream()

    /** Bytes the app wrote to the analyser so far. */
    private fun written(session: DeviceSession): List<Byte> {
        val sink = shadowOf(session.socket!!).outputStreamSink
        while (sink.available() > 0) wire.write(sink.read())
        return wire.toByteArray().toList()
    }

    /**
     * Slides a window the length of the command over the written bytes, one byte at a time. For
     * example, 12 written bytes and a 10-byte command give 3 windows; fewer bytes than the command
     * give none, so the result is false.
     */
    private fun sent(session: DeviceSession, command: ByteArray) = written(session).windowed(command.size).any { it == command.toList() }

    private fun connectThroughPicker(activity: MainActivity, device: BluetoothDevice): DeviceSession {
        Ui.click("Сканировать")
        found(device, -60)
        // A picker row shows the translated name with the last four characters as the ID;
        // "KLEVER-2 4660" becomes "📡 Клевер-2 4660".
        val row = "📡 " + DeviceNaming.translateNameWithId(device.name, device.name.takeLast(4))
        waitFor("row") { Ui.has(row) }
        Ui.clickView(row)
        waitFor("socket open") { activity.activeSessions[device.address]?.isConnected == true }
        Ui.idle(700)
        return activity.activeSessions[device.address]!!
    }

    @Test
    fun pickerListsAnalysersWithIdAndSignalAndDropsStaleOnes() {
        returningUser()
        val activity = launchMain().get()
        Ui.click("Сканировать")
        found(analyser("00:11:22:33:44:55", "KLEVER-2 4660"), -60)
        found(analyser("00:11:22:33:44:66", "JBL Flip"), -50)
        // A reading of -60 dBm is expected to show as 72%, and the speaker gets no row at all.
        assertTrue(Ui.texts().toString(), Ui.has("📡 Клевер-2 4660") && Ui.has("Сигнал: 72%"))
        assertFalse(Ui.has("JBL"))
        // Marks the analyser as last seen 36 s ago; after the two waits that follow, its row must
        // be gone.
        activity.deviceLastSeen["00:11:22:33:44:55"] = System.currentTimeMillis() - 36_000
        Ui.idle(10_500)
        Ui.idle(500)
        assertFalse(Ui.texts().toString() + activity.discoveredDevices, Ui.has("Клевер-2 4660"))
    }

    @Test
    fun connectPollRecordAndDisconnect() {
        returningUser()
        val activity = launchMain().get()
        val device = analyser("00:11:22:33:44:55", "KLEVER-2 4660")
        val session = connectThroughPicker(activity, device)

        // connected: the poll command with the device's ID, a session header, the device remembered
        waitFor("poll") { sent(session, FrameParser.buildCmd("4660")) }
        assertTrue(activity.sessionList.first().isHeader)
        assertTrue(activity.sessionList.first().rawData.startsWith("▶ Начало сеанса"))
        assertEquals(listOf("4660"), activity.knownDevices.map { it.id })
        waitFor("saved") { prefs.getString("known_devices_list", "")!!.contains("00:11:22:33:44:55|Клевер-2 4660|4660") }
        assertEquals("Стоп", activity.uiState.value.connectButtonText)

        // a measurement frame: a feed row, a history row, the 0x09 ack
        val feeder = shadowOf(session.socket!!).inputStreamFeeder
        // The frame carries calibration 5 and has fat as its second value. The row text may use a
        // decimal comma, which is why commas are replaced before matching.
        feeder.write(Frames.measurement(5, listOf(21.5, 3.5, 8.25, 1028.5), "4660")); feeder.flush()
        waitFor("row") { activity.sessionList.size == 2 }
        val row = activity.sessionList[1]
        assertEquals(3.5, row.metrics!!["fat"]!!, 1e-4)
        assertTrue(row.rawData, row.rawData.replace(',', '.').contains("Жир    :   3.50"))
        // After the row, the app must send the acknowledgement command, and exactly one history
        // record must hold the frame's calibration.
        waitFor("ack") { sent(session, FrameParser.buildCmd("4660", 0x09)) }
        val history = runBlocking { activity.db.historyRecordDao().getAll().first() }
        assertEquals(1, history.size); assertEquals(5, history[0].calibration)

        // a frame for another ID and a cut frame give no row
        feeder.write(Frames.measurement(5, listOf(21.5, 3.9, 8.25, 1028.5), "5591"))
        // The first frame carries ID 5591 while this session is bound to 4660, and the second is
        // cut to its first 30 bytes. Neither may add a row, which is checked after a fixed wait.
        feeder.write(Frames.measurement(5, listOf(21.5, 3.9, 8.25, 1028.5), "4660").copyOfRange(0, 30)); feeder.flush()
        Thread.sleep(300); Ui.idle()
        assertEquals(2, activity.sessionList.size)

        // disconnect: the button is back to its start
        Ui.click("ПРИБОР ГОТОВ К РАБОТЕ")
        assertTrue(activity.activeSessions.isEmpty())
        assertFalse(session.isConnected)
        assertEquals("Начать", activity.uiState.value.connectButtonText)
    }

    /**
     * Stores one remembered device in the preferences line format the app reads: MAC, name, ID and
     * four further fields.
     */
    private fun knownAnalyser(mac: String, name: String, id: String) =
        prefs.edit().putString("known_devices_list", "$mac|$name|$id|2|0|0|0").commit()

    @Test
    fun disconnectAllAsksBeforeClosingEverySession() {
        returningUser()
        val activity = launchMain().get()
        val first = connectThroughPicker(activity, analyser("00:11:22:33:44:55", "KLEVER-2 4660"))
        val second = connectThroughPicker(activity, analyser("00:11:22:33:44:77", "KLEVER-2M 5591"))
        // With two sessions, the button reads "Отключить всё (2)". Tapping the status only asks,
        // so both sessions stay open until the confirmation is tapped.
        assertEquals("Отключить всё (2)", activity.uiState.value.connectButtonText)
        Ui.click("ПРИБОР ГОТОВ К РАБОТЕ")
        assertEquals(2, activity.activeSessions.size)
        Ui.clickView("Отключить всё")
        assertTrue(activity.activeSessions.isEmpty())
        assertFalse(first.isConnected || second.isConnected)
        assertEquals("Начать", activity.uiState.value.connectButtonText)
    }

    @Test
    fun knownAnalyserFoundInDiscoveryIsConnectedWithoutATap() {
        returningUser()
        knownAnalyser("00:11:22:33:44:55", "Клевер-2 4660", "4660")
        val activity = launchMain().get()
        // A remembered MAC seen during discovery is connected without a tap and then polled.
        found(analyser("00:11:22:33:44:55", "KLEVER-2 4660"), -60)
        waitFor("auto-connect") { activity.activeSessions["00:11:22:33:44:55"]?.isConnected == true }
        Ui.idle(700)
        waitFor("poll") { sent(activity.activeSessions.values.single(), FrameParser.buildCmd("4660")) }
    }

    @Test
    fun firstLaunchWithNothingKnownAsksBeforeConnecting() {
        returningUser()
        val activity = launchMain().get()
        found(analyser("00:11:22:33:44:55", "KLEVER-2 4660"), -60)
        // With no device remembered, discovery first shows a prompt naming the analyser, and
        // nothing connects until "Обновить" is tapped; the prompt's flag is then stored.
        assertTrue(Ui.shows("Обновление данных") && Ui.has("Клевер-2 4660"))
        assertTrue(activity.activeSessions.keys.toString() + activity.uiState.value, activity.activeSessions.isEmpty())
        Ui.click("Обновить")
        waitFor("connect") { activity.activeSessions["00:11:22:33:44:55"]?.isConnected == true }
        assertTrue(prefs.getBoolean("has_shown_auto_connect_prompt", false))
    }

    @Test
    fun signalFromDiscoveryShowsOnTheCardAndPacesThePolls() {
        returningUser()
        val activity = launchMain().get()
        val device = analyser("00:11:22:33:44:55", "KLEVER-2 4660")
        val session = connectThroughPicker(activity, device)
        shadowOf(session.socket!!).inputStreamFeeder.apply { write(Frames.measurement(5, listOf(21.0, 3.5, 8.2, 1028.0), "4660")); flush() }
        // Waits until the first answer has produced a row and no reply is still pending.
        waitFor("answer") { !session.isAwaitingResponse && activity.sessionList.size == 2 }
        found(device, -50)
        // A reading of -50 dBm is expected to show as excellent, at 90%.
        assertEquals("Связь отличная (90%)", activity.uiState.value.rssiText)
        // Drops the bytes sent so far, backdates the last poll and the last response by msAgo,
        // waits, and reports whether a new poll went out.
        fun pollDueAfter(msAgo: Long): Boolean {
            written(session); wire.reset()
            session.lastPollTime = System.currentTimeMillis() - msAgo
            session.lastResponseTime = System.currentTimeMillis() - msAgo
            Ui.idle(1100); Thread.sleep(200)
            return sent(session, FrameParser.buildCmd("4660"))
        }
        assertTrue("strong signal: every 2.5 s", pollDueAfter(3000))
        // After three weak readings at -97 dBm, the card must report a weak link.
        found(device, -97); found(device, -97); found(device, -97)
        assertTrue(activity.uiState.value.rssiText, activity.uiState.value.rssiText.startsWith("Связь слабая"))
        // With both times 3 s old, a poll goes out under a strong signal but not under a weak one.
        assertFalse("weak signal: every 10 s", pollDueAfter(3000))
    }

    @Test
    fun adapterAsksForTheAnalyserNumberBeforePolling() {
        returningUser()
        val activity = launchMain().get()
        // A device named BIOMER_BLUETOOTH makes the screen ask for a four-digit ID. An empty field
        // and "12a4" are each refused with their own message, and "4660" connects.
        val device = analyser("00:11:22:33:44:88", "BIOMER_BLUETOOTH")
        activity.updateDeviceUI(device); Ui.idle()
        assertTrue(activity.uiState.value.isIdInputVisible)
        Ui.click("ПОДКЛЮЧИТЬ ПРИБОР")
        assertTrue(Ui.shows("Сначала введите номер прибора"))
        Ui.type("ID прибора", "12a4")
        Ui.click("ПОДКЛЮЧИТЬ ПРИБОР")
        assertTrue(Ui.shows("Номер должен содержать 4 цифры"))
        Ui.type("ID прибора", "4660")
        Ui.click("ПОДКЛЮЧИТЬ ПРИБОР")
        waitFor("socket") { activity.activeSessions[device.address]?.isConnected == true }
        Ui.idle(700)
        val session = activity.activeSessions[device.address]!!
        // Connected but not yet confirmed, the session sends no poll. The button offers "Получить
        // показатели", and polling starts only after the dialog is confirmed.
        assertFalse(sent(session, FrameParser.buildCmd("4660")))
        assertEquals("Получить показатели", activity.uiState.value.connectButtonText)
        Ui.click("ПОЛУЧИТЬ ПОКАЗАТЕЛИ")
        Ui.clickView("Получить показатели")
        assertTrue(session.isConfirmed)
        waitFor("poll") { sent(session, FrameParser.buildCmd("4660")) }
        assertTrue(activity.sessionList.first().isHeader)
        // The hand-typed ID is the one remembered.
        assertEquals("4660", activity.knownDevices.single().id)
    }
}
