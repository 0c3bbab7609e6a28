/*
 * Tests the Session tab of MainActivity by handing packets straight to processPacket on a
 * DeviceSession registered in activeSessions, as the Bluetooth path does, then driving the rows
 * through the Compose helpers. feedWithThree is the shared setup: it adds a session header and
 * three measurements with fat 3.0, 3.5 and 4.0, then switches to the tab. Each test starts with
 * returningUser and launchMain and checks sessionList, preferences, the clipboard, started intents
 * or the database.
 */
package com.example.clever_2

import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.example.clever_2.core.protocol.Frames
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Session tab with measurements put in the feed as the Bluetooth connection does. */
@RunWith(RobolectricTestRunner::class)
class SessionTabTest : AppTestBase() {

    /**
     * Returns the non-header rows in sessionList order. The tests read sessionList[1] as a
     * measurement row, which relies on the header upserted here sitting at index 0.
     */
    private fun feedWithThree(activity: MainActivity): List<Measurement> {
        val session = DeviceSession(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), "4660", isConnected = true, isConfirmed = true)
        activity.activeSessions["00:11:22:33:44:55"] = session
        activity.connection.upsertSessionHeader("4660")
        // Ui.idle after each packet lets the posted UI work run before the next packet arrives.
        listOf(3.0, 3.5, 4.0).forEach { fat ->
            activity.processPacket(session, Frames.measurement(5, listOf(21.0, fat, 8.25, 1028.5), "4660"))
            Ui.idle()
        }
        Ui.click("Сеанс", exact = true)
        return activity.sessionList.filter { !it.isHeader }
    }

    @Test
    fun copyShareDeleteWithUndoAndSampleNumber() {
        returningUser()
        val activity = launchMain().get()
        val rows = feedWithThree(activity)
        assertTrue(Ui.has("▶ Начало сеанса"))

        // The first fat cell copies a row whose text holds the serial and 4.00, the last fat value
        // sent, so on-screen index 0 is the newest row. Commas are replaced because the value may
        // be formatted with a decimal comma.
        Ui.click("Жир", index = 0)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("№4660") && clip.replace(',', '.').contains("4.00"))
        assertTrue(Ui.shows("Замер скопирован"))

        Ui.click("📤", index = 0)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        // Index 1 picks the middle row's delete button, and index -1 picks the last matching
        // Delete node, the confirm button of the dialog drawn over the list.
        Ui.click("🗑", index = 1)
        Ui.click("Удалить", exact = true, index = -1)
        // Removing the middle on-screen row drops rows[1]. The snackbar's undo is a classic View,
        // and clicking it must restore the exact list in the same order.
        assertEquals(listOf(rows[0], rows[2]), activity.sessionList.filter { !it.isHeader })
        assertTrue(Ui.shows("Замер удалён"))
        Ui.clickView("Отменить")
        assertEquals(rows, activity.sessionList.filter { !it.isHeader })

        // a selected row that is deleted leaves the selection
        Ui.click("Замер №4660", index = 1)
        Ui.click("🗑", index = 1)
        Ui.click("Удалить", exact = true, index = -1)
        Ui.click("Замер №4660", index = 0)
        assertTrue(Ui.texts().toString(), Ui.has("Выбрано: 1 / 3"))
        Ui.click("Сбросить")

        // The sample number is entered on the first on-screen row and confirmed with the dialog's
        // last Save node. It is then read back from sessionList[1].
        Ui.click("№ пробы", index = 0)
        Ui.type("№ пробы", "17")
        Ui.click("Сохранить", exact = true, index = -1)
        assertEquals("17", activity.sessionList[1].sampleNumber)
    }

    @Test
    fun threeMeasurementsAverageAndUngroup() {
        returningUser()
        val activity = launchMain().get()
        val rows = feedWithThree(activity)
        (0..2).forEach { Ui.click("Замер №4660", index = it) }
        Ui.click("Усреднить")
        val avg = activity.sessionList[1]
        assertEquals(rows.toSet(), avg.childMeasurements.toSet())
        assertTrue(avg.rawData, avg.rawData.contains(Regex("""Жир\s*:\s*3,50""")))
        assertTrue(Ui.has("📊 Среднее значение (из 3 замеров)"))
        // Opening the details ungroups the average back into the same three rows.
        Ui.click("Подробнее")
        assertEquals(rows.toSet(), activity.sessionList.filter { !it.isHeader }.toSet())

        // a freezing point written with the Unicode minus is read with its sign
        fun marked(line: String) = (UiHelpers.formatMeasurementBody(line) as Spanned).getSpans(0, line.length, ForegroundColorSpan::class.java).size
        assertEquals(0, marked("Т. Замерз.: −0,530°C"))
        assertEquals(1, marked("Т. Замерз.: −0,500°C"))
    }

    @Test
    fun draftTagsAreKeptAndCancelKeepsThem() {
        returningUser()
        val activity = launchMain().get()
        feedWithThree(activity)
        // Index 0 is the tags button of the session header. Done must write farmName into the
        // draft_tags_json preference and into the header's rawData.
        Ui.click("Теги", exact = true, index = 0) // the session's tags
        assertTrue(Ui.shows("Метаданные пробы (Теги)"))
        Ui.type("Хозяйство", "Рассвет")
        Ui.click("Готово")
        assertEquals("Рассвет", JSONObject(prefs.getString("draft_tags_json", "{}")!!).getString("farmName"))
        assertTrue(activity.sessionList.first().rawData.contains("Хозяйство: Рассвет"))

        // Editing the tags, then cancelling and confirming the exit must leave activeDraftTags
        // unchanged. A second launchMain must still see the saved value.
        Ui.click("Теги", exact = true, index = 0)
        Ui.type("Хозяйство", "Заря")
        Ui.click("Отмена", exact = true)
        Ui.click("Выйти", exact = true, index = -1)
        assertEquals("Рассвет", activity.activeDraftTags.getString("farmName"))

        activity.finish()
        val again = launchMain().get()
        assertEquals("Рассвет", again.activeDraftTags.optString("farmName"))
    }

    @Test
    fun measurementTagsAreShownAndCleared() {
        returningUser()
        val activity = launchMain().get()
        Ui.click("Сеанс", exact = true)
        // Tags entered before any measurement arrives are expected on each new row. Index 1 opens
        // the first measurement's own tags, and clearing them sets its tagsJson to null.
        Ui.click("Теги", exact = true)
        assertTrue(Ui.shows("Метаданные пробы (Теги)"))
        Ui.type("Хозяйство", "Рассвет")
        Ui.click("Готово")
        feedWithThree(activity)
        Ui.click("Теги", exact = true, index = 1) // the first measurement's tags
        assertTrue(Ui.shows("Теги замера") && Ui.has("Рассвет"))
        Ui.click("Очистить")
        Ui.click("Удалить", exact = true, index = -1)
        assertNull(activity.sessionList[1].tagsJson)
    }

    @Test
    fun saveGivesOneNotebookEntryAndOneDatabaseRowPerMeasurement() {
        returningUser()
        val activity = launchMain().get()
        // Called on an empty feed, the save must report the empty-list message and save nothing.
        activity.navigation.saveToNotebook() // the button shows only with measurements in the feed
        assertTrue(Ui.shows("Список измерений пуст"))

        feedWithThree(activity)
        Ui.click("Сохранить", exact = true)
        assertTrue(Ui.shows("Добавлено в блокнот"))
        assertEquals(3, activity.notebookViewModel.entries.value.size)
        var rows = emptyList<com.example.clever_2.core.database.MeasurementEntity>()
        // The database rows appear asynchronously, so they are polled up to 50 times, 50 ms apart.
        // The fat values are sorted because the insert order is not part of the check.
        repeat(50) { if (rows.size != 3) { Thread.sleep(50); Ui.idle(); rows = runBlocking { activity.db.measurementDao().getAllMeasurements().first() } } }
        assertEquals(listOf(3.0, 3.5, 4.0), rows.map { it.fat }.sortedBy { it })
        // The extra wait lets any late work finish; the notebook must still hold exactly three
        // entries, not duplicates.
        Thread.sleep(300); Ui.idle()
        assertEquals(3, activity.notebookViewModel.entries.value.size)
    }
}
