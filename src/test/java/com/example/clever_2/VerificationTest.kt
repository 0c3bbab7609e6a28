/*
 * Runs the app under Robolectric against a local Python server, started per test, that serves
 * verification records, and checks how known-device cards show, cache and alert on verification
 * status. startArshin writes a temporary JSON file of records whose valid dates are offset from
 * today. It launches the script on a port the script picks, reads that port from its first output
 * line and points the app's API base preference at it. stopArshin destroys the process after each
 * test. The arshin helper sends STOP or CONT to the process, so a test can hold an answer until
 * the card has drawn its unchecked state. Known devices are seeded through the known_devices_list
 * preference as semicolon-joined, pipe-separated records.
 */
package com.example.clever_2

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.widget.EditText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

/** Known devices and their verification, checked against the Arshin stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class VerificationTest : AppTestBase() {
    /**
     * Stays null in tests that never start the server; stopArshin allows for that with a safe
     * call.
     */
    private var server: Process? = null
    /**
     * Kept after startup so a test can point the API base at another path on the same running
     * server.
     */
    private var port = 0

    /** Starts stubs/arshin/arshin_server.py with records valid for the given days from today. */
    private fun startArshin(vararg validDays: Pair<String, Long>) {
        // Dates are relative to the run day, so expected texts such as "осталось 200 дн." hold on
        // any date.
        val today = LocalDate.now()
        val data = File.createTempFile("vri", ".json").apply {
            // Each pair becomes one record: the mi number, a verification 300 days back and a
            // valid date of today plus the given days. For example, "5591" to 10 is valid ten days
            // ahead, while "6175" to -5 expired five days ago.
            writeText(validDays.joinToString(",", "[", "]") { (mi, days) ->
                """{"mit_number":"63259-16","mi_number":"$mi","verification_date":"${today.minusDays(300)}","valid_date":"${today.plusDays(days)}","applicability":true}"""
            })
        }
        // Port 0 leaves the choice of port to the script.
        server = ProcessBuilder("python3", "stubs/arshin/arshin_server.py", "--port", "0", "--data", data.path).start()
        // The port is taken as the text after the last space of the script's first output line;
        // readLine blocks until that line arrives.
        port = server!!.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()
        prefs.edit().putString("arshin_api_base", "http://127.0.0.1:$port/fundmetrology/eapi/vri").commit()
    }

    /**
     * Runs after every test, including those that never started a server.
     */
    @After fun stopArshin() { server?.destroy() }

    /** Holds (STOP) or lets go (CONT) the stand-in, so that a check's answer comes after the card is drawn. */
    private fun arshin(signal: String) = ProcessBuilder("sh", "-c", "kill -$signal ${server!!.pid()}").start().waitFor()

    /**
     * Grants the notification permission before each test, which the expiry-alert check relies on.
     */
    @Before fun permissions() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The first three fields of a record are mac, name and id, then the type; the records are
     * joined with ';'.
     */
    private fun devices(vararg records: String) = prefs.edit().putString("known_devices_list", records.joinToString(";")).commit()

    /**
     * Up to 100 rounds of a 50 ms sleep plus 200 ms of UI idling; on failure it reports every text
     * on screen.
     */
    private fun waitUntilShown(text: String) {
        repeat(100) { if (Ui.has(text)) return; Thread.sleep(50); Ui.idle(200) }
        throw AssertionError("'$text' not in ${Ui.texts()}")
    }

    /** The card drawn before the answer; once the answer is cached, the card shows it with no other change to redraw it. */
    private fun cardShowsOnceChecked(activity: MainActivity, mac: String, id: String, text: String) {
        // The server is held, so the card must still show the unchecked state at this point.
        waitUntilShown("ФГИС Аршин: не проверялось")
        // Resumes the held server so the pending request can complete.
        arshin("CONT")
        // Waits until the answer is stored in the manager's cache under this mac and id.
        assertTrue(eventually { activity.mainViewModel.hardwareVerificationManager.getCached(mac, id) != null })
        // Only a short idle follows, so the card has to pick up the cached answer without any
        // other UI change.
        Ui.idle(100)
        assertTrue(Ui.texts().toString(), Ui.has(text))
    }

    /**
     * Covers four devices: one valid for 200 days, one with 10 days left, one expired 5 days ago,
     * and 7777, which has no record on the server. Only the 10-day device is expected to raise an
     * alert.
     */
    @Test
    fun checkShowsStatusOnTheCardAndWarnsBeforeExpiry() {
        startArshin("4660" to 200, "5591" to 10, "6175" to -5)
        returningUser()
        devices("VIRTUAL-4660|Клевер-2|4660|2|0|1|0", "VIRTUAL-5591|Клевер-2М|5591|2M|0|1|0",
            "VIRTUAL-6175|Клевер-2|6175|2|0|1|0", "VIRTUAL-7777|Клевер-2|7777|2|0|1|0")
        launchMain()
        assertTrue(Ui.has("ФГИС Аршин: не проверялось"))
        (0..3).forEach { Ui.click("Проверить в Аршин", index = it) }
        waitUntilShown("ФГИС Аршин: поверен до ${LocalDate.now().plusDays(200)} (осталось 200 дн.)")
        waitUntilShown("ФГИС Аршин: поверен до ${LocalDate.now().plusDays(10)} (осталось 10 дн.)")
        waitUntilShown("ФГИС Аршин: поверка истекла ${LocalDate.now().minusDays(5)}")
        waitUntilShown("ФГИС Аршин: сведения не найдены")
        // Collects every notification posted so far, through the shadow of the notification
        // service.
        val alerts = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, alerts.size)
        assertEquals("vri_alerts", alerts.single().channelId)
        assertTrue(alerts.single().extras.getString("android.text")!!.contains("ID: 5591"))
    }

    @Test
    fun daysLeftCountCalendarDaysAcrossSummerTime() {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into other tests.
        val zone = TimeZone.getDefault()
        // Berlin switches to and from summer time, so some local days last 23 or 25 hours. A count
        // that divides milliseconds by 86_400_000 can come out one day off around those switches.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            // 366 days ahead spans both switches; local midnight n days ahead must give exactly n.
            for (n in 1..366L) {
                val date = Date.from(LocalDate.now().plusDays(n).atStartOfDay(ZoneId.systemDefault()).toInstant())
                assertEquals(n.toInt(), VerificationManager.calculateDaysLeft(date))
            }
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun cachedResultAnswersWithoutTheServiceAndAForcedCheckReportsItDown() {
        startArshin("4660" to 200)
        returningUser()
        devices("VIRTUAL-4660|Клевер-2|4660|2|0|1|0")
        val activity = launchMain().get()
        Ui.click("Проверить в Аршин")
        waitUntilShown("осталось 200 дн.")
        val vm = activity.mainViewModel.hardwareVerificationManager

        // an error page is not cached, so the next check asks the service again
        prefs.edit().putString("arshin_api_base", "http://127.0.0.1:$port/down").commit()
        var page: VerificationManager.VerificationResult? = null
        vm.check("VIRTUAL-5591", "5591") { page = it }
        // Polls until the callback has fired; once page is set, the remaining rounds do nothing.
        repeat(100) { if (page == null) { Thread.sleep(50); Ui.idle(200) } }
        assertEquals(VerificationManager.VerificationResult.Status.ERROR, page!!.status)
        // An ERROR result is not cached.
        assertEquals(null, vm.getCached("VIRTUAL-5591", "5591"))
        // Stops the server and waits for it to exit, so later checks can only be answered from the
        // cache.
        server!!.destroy(); server!!.waitFor()

        var cached: VerificationManager.VerificationResult? = null
        // The assertion follows with no waiting, so a cached answer has to reach the callback
        // within check itself.
        vm.check("VIRTUAL-4660", "4660") { cached = it }
        assertEquals(VerificationManager.VerificationResult.Status.FOUND, cached!!.status)

        // a FOUND answer cached before the date passed reads as expired days later
        val cache = app.getSharedPreferences("vri_cache", Context.MODE_PRIVATE)
        // Cache entries are stored as JSON under "vri_" plus mac and id.
        val entry = JSONObject(cache.getString("vri_VIRTUAL-4660_4660", null)!!)
        // Moves the valid date to yesterday and the last check ten days back. The status is
        // derived from the stored date, so it reads EXPIRED with daysLeft -1.
        cache.edit().putString("vri_VIRTUAL-4660_4660", entry.put("validDate", LocalDate.now().minusDays(1).toString())
            .put("lastChecked", System.currentTimeMillis() - 10 * 86_400_000L).toString()).commit()
        vm.check("VIRTUAL-4660", "4660") { cached = it }
        assertEquals(VerificationManager.VerificationResult.Status.EXPIRED, cached!!.status)
        assertEquals(-1, cached!!.daysLeft)
        var forced: VerificationManager.VerificationResult? = null
        // force skips the cache and asks the stopped server, which gives ERROR.
        vm.check("VIRTUAL-4660", "4660", force = true) { forced = it }
        repeat(100) { if (forced == null) { Thread.sleep(50); Ui.idle(200) } }
        assertEquals(VerificationManager.VerificationResult.Status.ERROR, forced!!.status)
    }

    @Test
    fun manualAddRefusesABadNumberThenSavesAndChecksAVirtualDevice() {
        startArshin("5591" to 100)
        returningUser()
        val activity = launchMain().get()
        Ui.click("Добавить устройство")
        // Searches every window, because the add form's field lives in its own dialog window.
        fun field() = Ui.windows().map { it.findViewById<EditText>(R.id.etManualId) }.first { it != null }!!
        // Three digits are refused with a field error, and no device is added.
        field().setText("559")
        Ui.clickView("Добавить")
        assertEquals("ID должен состоять из 4 цифр", field().error)
        assertTrue(activity.knownDevices.isEmpty())
        field().setText("5591")
        // Holds the server before the valid add, so the card first shows the unchecked state.
        arshin("STOP")
        Ui.clickView("Добавить")
        // A manual add gets the mac VIRTUAL-<id>, a name without the id, and the virtual flag.
        assertEquals(listOf("VIRTUAL-5591"), activity.knownDevices.map { it.mac })
        assertEquals(listOf("Клевер-2" to true), activity.uiState.value.knownDevices.map { it.name to it.isVirtual })
        // the check that the add starts shows on the card without another tap
        cardShowsOnceChecked(activity, "VIRTUAL-5591", "5591", "ФГИС Аршин: поверен до ${LocalDate.now().plusDays(100)} (осталось 100 дн.)")
    }

    @Test
    fun checkStartedOnConnectShowsOnTheCard() {
        startArshin("4660" to 200)
        returningUser()
        shadowOf(app).grantPermissions(*UiHelpers.getRequiredPermissions())
        val adapter = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The device is bonded and named "KLEVER-2 4660", which the list shows as "📡 Клевер-2
        // 4660" after the ACTION_FOUND broadcast.
        shadowOf(device).setName("KLEVER-2 4660"); shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        val activity = launchMain().get()
        Ui.click("Сканировать")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        waitUntilShown("📡 Клевер-2 4660")
        // Holds the server before connecting, so the check that the connection starts is still
        // pending when the card is drawn.
        arshin("STOP")
        Ui.clickView("📡 Клевер-2 4660")
        cardShowsOnceChecked(activity, "00:11:22:33:44:55", "4660", "ФГИС Аршин: поверен до ${LocalDate.now().plusDays(200)} (осталось 200 дн.)")
    }

    @Test
    fun forgettingOneUsbDeviceKeepsTheOthersAfterARestart() {
        returningUser()
        // Both USB entries share the mac USB_PORT, so the delete must tell them apart by position;
        // index 2 removes only 1234.
        devices("00:11:22:33:44:55|Клевер-2 4660|4660|2|0|0|0", "USB_PORT|USB Анализатор Клевер 6175|6175|2|0|1|0",
            "USB_PORT|USB Анализатор Клевер 1234|1234|2|0|1|0")
        val first = launchMain()
        assertEquals(3, first.get().knownDevices.size)
        Ui.click("Удалить", exact = true, index = 2)
        assertTrue(Ui.shows("Удалить прибор?"))
        // Index -1 picks the last match, which is the dialog's button.
        Ui.click("Удалить", exact = true, index = -1) // the dialog's button
        assertTrue(Ui.shows("Прибор удалён"))
        assertTrue(eventually { "1234" !in prefs.getString("known_devices_list", "")!! })
        // Tears the activity down and relaunches it, so the list is read back from preferences.
        first.pause().stop().destroy()
        val again = launchMain().get()
        assertEquals(listOf("4660", "6175"), again.knownDevices.map { it.id })
        assertFalse(Ui.has("1234"))

        // with the last one forgotten the published list is empty too
        repeat(2) {
            // Each round deletes whichever device is now first.
            Ui.click("Удалить", exact = true, index = 0)
            assertTrue(Ui.shows("Удалить прибор?"))
            Ui.click("Удалить", exact = true, index = -1)
        }
        assertTrue(eventually { prefs.getString("known_devices_list", "") == "" })
        assertTrue(eventually { again.mainViewModel.knownDevices.value.isEmpty() })
    }

    @Test
    fun idAndTypeAreEditedFromTheDeviceCard() {
        returningUser()
        devices("VIRTUAL-4660|Клевер-2 4660|4660|2|0|1|0", "VIRTUAL-7001|Клевер-2 Лабораторный|7001|LAB|0|1|0")
        val activity = launchMain().get()
        Ui.longClick("Клевер-2 4660")
        Ui.clickView("Тип прибора")
        // The dialog offers the Cyrillic "2М", and the device stores the Latin "2M".
        Ui.clickView("2М")
        assertEquals("2M", activity.knownDevices.first().type)
        fun editId(card: String, id: String) {
            Ui.longClick(card)
            Ui.clickView("Изменить ID")
            // The new id is typed into the first EditText found in any window.
            Ui.windows().mapNotNull { w -> (w as? android.view.ViewGroup)?.let { g -> findEdit(g) } }.first().setText(id)
            Ui.clickView("Сохранить")
        }
        editId("Клевер-2 4660", "4661")
        // A virtual device's mac follows its id, so VIRTUAL-4660 becomes VIRTUAL-4661, and the id
        // in the name changes with it.
        assertEquals(listOf("VIRTUAL-4661" to "4661", "VIRTUAL-7001" to "7001"), activity.knownDevices.map { it.mac to it.id })
        assertEquals("Клевер-2 4661", activity.knownDevices.first().name)
        assertTrue(eventually { "VIRTUAL-4661|Клевер-2 4661|4661|2M" in prefs.getString("known_devices_list", "")!! })

        // a manually added device's name has no ID in it, so the whole type name stays
        editId("Клевер-2 Лабораторный", "7002")
        assertEquals("Клевер-2 Лабораторный 7002", activity.knownDevices.last().name)
    }

    /**
     * Depth-first search: returns the view itself if it is an EditText, otherwise the first
     * EditText among its children in order, or null if there is none.
     */
    private fun findEdit(v: android.view.View): EditText? = v as? EditText
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }
}
