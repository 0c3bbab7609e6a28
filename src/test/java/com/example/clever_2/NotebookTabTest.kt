/*
 * Covers the notebook tab: saved measurements shown as cards, comments, copy and share, deletion
 * with undo, clearing tags, migration of the old plain-text notebook into the database, and the
 * demo fill. saveMeasurements skips Bluetooth by passing frames straight to processPacket on a
 * session built as connected and confirmed. It then waits until the history holds every frame
 * before saving, so the notebook receives them all.
 */
package com.example.clever_2

import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.example.clever_2.core.protocol.Frames
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotebookTabTest : AppTestBase() {

    /** Measurements received and saved to the notebook as the Session tab does. */
    private fun saveMeasurements(activity: MainActivity, vararg fats: Double) {
        // The session is built already connected and confirmed, with ID 4660 to match the frames'
        // ID, so no socket is opened.
        val session = DeviceSession(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), "4660", isConnected = true, isConfirmed = true)
        // Each fat value becomes one frame with calibration 5, and fat is its second reading.
        fats.forEach { activity.processPacket(session, Frames.measurement(5, listOf(21.0, it, 8.25, 1028.5), "4660")); Ui.idle() }
        // each frame's work on the IO pool ends by reloading the notebook, so the save waits for it
        for (i in 0 until 100) { if (runBlocking { activity.db.historyRecordDao().getAll().first() }.size == fats.size) break; Thread.sleep(20) }
        Thread.sleep(100); Ui.idle()
        activity.navigation.saveToNotebook()
        Ui.click("Блокнот", exact = true)
    }

    /**
     * Reads the rows once, from the first value the flow emits.
     */
    private fun rows(activity: MainActivity) = runBlocking { activity.db.measurementDao().getAllMeasurements().first() }

    private fun waitForRows(activity: MainActivity, n: Int) {
        // Makes up to 200 tries, 50 ms apart, after which the assertion reports the final count.
        repeat(200) { if (rows(activity).size == n) return; Thread.sleep(50); Ui.idle(100) }
        assertEquals(n, rows(activity).size)
    }

    @Test
    fun savedEntriesShowAsCardsWithCommentCopyAndShare() {
        returningUser()
        val activity = launchMain().get()
        saveMeasurements(activity, 3.5)
        val entry = activity.uiState.value.notebookEntries.single()
        // A card's title joins the device ID and the entry time.
        assertTrue(Ui.has("№4660 • ${entry.time}"))

        Ui.click("Комментарий")
        Ui.type("Комментарий", "Проба с фермы")
        Ui.click("Сохранить", exact = true, index = -1)
        assertEquals("Проба с фермы", activity.notebookViewModel.entries.value.single().comment)
        assertTrue(Ui.shows("💬 Проба с фермы"))

        Ui.click("№4660 • ${entry.time}")
        // Tapping the card copies the entry, comment included, to the clipboard, and a long press
        // shares the same text through a chooser.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("Проба с фермы") && clip.contains("№4660"))
        assertTrue(Ui.shows("Запись скопирована"))

        Ui.longClick("№4660 • ${entry.time}")
        val share = shadowOf(activity).nextStartedActivity
        assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Проба с фермы"))
    }

    @Test
    fun deleteWithUndoAndClearTags() {
        returningUser()
        // A draft farm tag stored before launch is attached to the saved entries and shows up in
        // the details.
        prefs.edit().putString("draft_tags_json", """{"farmName":"Рассвет"}""").commit()
        val activity = launchMain().get()
        saveMeasurements(activity, 3.5, 4.0)
        val before = activity.notebookViewModel.entries.value
        assertEquals(2, before.size)

        Ui.click("Ещё", index = 0)
        Ui.click("Удалить", exact = true, index = -1) // the menu item
        Ui.click("Удалить", exact = true, index = -1) // the confirmation
        // Deleting the first card leaves only the second, and undo must restore the exact earlier
        // list.
        assertEquals(listOf(before[1]), activity.notebookViewModel.entries.value)
        assertTrue(Ui.shows("Запись удалена"))
        Ui.clickView("Отменить")
        assertEquals(before, activity.notebookViewModel.entries.value)

        Ui.click("Ещё", index = 0)
        Ui.click("Подробнее")
        assertTrue(Ui.shows("Теги замера") && Ui.has("Рассвет"))
        Ui.click("Удалить теги")
        val cleared = activity.notebookViewModel.entries.value[0]
        assertNull(cleared.tagsJson)
        assertNull(cleared.farmName)
    }

    @Test
    fun oldNotebookTextIsMigratedOnceAndTheDatabaseFollowsTheNotebook() {
        returningUser()
        // Two old text blocks, separated by a dashed line and a blank line, each headed by a line
        // holding its time and device ID.
        prefs.edit().putString("saved_notebook_text",
            "10:15:00 | ГРАД№3 | №4660\nЖир    :   3.50\n" + "-".repeat(30) + "\n\n" + "10:20:00 | ГРАД№4 | №4660\nЖир    :   3.60").commit()
        val activity = launchMain().get()
        Ui.click("Блокнот", exact = true)
        assertEquals(listOf("10:15:00", "10:20:00"), activity.uiState.value.notebookEntries.map { it.time })
        assertTrue(Ui.has("№4660 • 10:15:00"))
        // Migration turns each block into an entry with its time, removes the old text key, and
        // writes one database row per block carrying its fat.
        assertNull(prefs.getString("saved_notebook_text", null))
        waitForRows(activity, 2)
        assertEquals(listOf(3.5, 3.6), rows(activity).map { it.fat }.sortedBy { it })

        // Removing the first entry, 10:15:00 with fat 3.50, must also delete its row and leave
        // 3.6. A fresh launch then shows one entry, so the migration does not run again.
        activity.notebookViewModel.removeAt(0); Ui.idle()
        waitForRows(activity, 1)
        assertEquals(3.6, rows(activity).single().fat!!, 1e-9)
        activity.finish()
        assertEquals(1, launchMain().get().notebookViewModel.entries.value.size)
    }

    @Test
    fun createOnAnEmptyNotebookFillsDemoEntries() {
        returningUser()
        val activity = launchMain().get()
        Ui.click("Блокнот", exact = true)
        assertTrue(Ui.has("Блокнот пуст"))
        Ui.click("СОЗДАТЬ")
        // СОЗДАТЬ on an empty notebook adds 100 demo entries at once, and the database catches up
        // asynchronously.
        assertEquals(100, activity.notebookViewModel.entries.value.size)
        assertFalse(Ui.has("Блокнот пуст"))
        waitForRows(activity, 100)
    }
}
