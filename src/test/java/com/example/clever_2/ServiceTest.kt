/*
 * Drives the service screen with Robolectric and the Compose helpers. The button test opens
 * ServiceActivity with the connection flag as an intent extra, clicks through each dialog and
 * checks the ACTION extra in the result the screen finishes with. The other tests first write a
 * memory image with SnapshotManager, so the screen lists it as soon as it opens, and then check
 * import, sharing and deletion. The import test launches MainActivity first, so the imported rows
 * land in its database and its notebook.
 */
package com.example.clever_2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import com.example.clever_2.core.protocol.Frames
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The service centre: its buttons' results and the saved memory snapshots. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest : AppTestBase() {

    /** A memory image holding two milk records and one water rinse, in the analyser's layout. */
    private fun memoryImage(): ByteArray {
        // The buffer has 15401 bytes before the first record slot, then three 54-byte slots, all
        // filled with 0xFF. slot zeroes bytes 1 to 48 of its own slot, so only byte 0 of each slot
        // keeps 0xFF.
        val dump = ByteArray(15401 + 3 * 54) { 0xFF.toByte() }
        dump[15382] = 16; dump[15382 + 17] = 3; dump[15382 + 18] = 2 // blockIdx 16, count 3, start 2
        // Slot i starts at 15401 + i * 54, so slot 2 starts at 15509. Fat goes into bytes 1 to 4,
        // density into bytes 25 to 28, and the five bytes starting with minute into bytes 49 to
        // 53.
        fun slot(i: Int, minute: Int, fat: ByteArray) {
            val off = 15401 + i * 54
            for (k in 1..48) dump[off + k] = 0
            fat.copyInto(dump, off + 1)
            Frames.bytes(0x00, 0x48, 0x00, 0x0A).copyInto(dump, off + 25) // density 1028.5
            Frames.bytes(minute, 0x14, 0x15, 0x12, 0x26).copyInto(dump, off + 49)
        }
        slot(0, 0x10, Frames.bytes(0x00, 0x00, 0x60, 0x01)) // fat 3.5
        // The all-zero fat value makes this the one slot the first import reports as skipped
        // water.
        slot(1, 0x20, Frames.bytes(0, 0, 0, 0)) // water
        slot(2, 0x30, Frames.bytes(0x00, 0x00, 0x60, 0x01))
        return dump
    }

    /**
     * open returns the controller so the caller can run pause, stop and destroy. The
     * IS_DEVICE_CONNECTED extra decides which branch each button takes.
     */
    private fun open(connected: Boolean = false) = Robolectric.buildActivity(ServiceActivity::class.java,
        Intent(app, ServiceActivity::class.java).putExtra("IS_DEVICE_CONNECTED", connected)).setup().also { Ui.idle() }

    private fun service(connected: Boolean = false) = open(connected).get()

    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; Thread.sleep(20); Ui.idle(100) }
        assertTrue(done())
    }

    @Test
    fun buttonsAnswerWithTheActionForMainOrTheNotConnectedDialog() {
        // Each call opens a fresh screen and tears it down, so the calls share no state. The
        // ACTION extra is read from the shadow after destroy; the shadow still holds the result
        // intent set when the screen finished.
        fun result(connected: Boolean, button: String, confirm: String): String? {
            val controller = open(connected)
            val screen = controller.get()
            Ui.click(button)
            Ui.click(confirm)
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
            controller.pause().stop().destroy()
            return shadowOf(screen).resultIntent.getStringExtra("ACTION")
        }
        assertEquals("START_SNAPSHOT", result(true, "Сделать полный снимок памяти", "Начать считывание"))
        assertEquals("START_HISTORY", result(true, "Считать архив измерений", "Начать скачивание"))

        // Without a connection, closing the not-connected dialog must leave the screen open. The
        // dialog's connect button instead finishes the screen with NAVIGATE_DEVICES_TAB.
        val controller = open(false)
        Ui.click("Считать архив измерений")
        assertTrue(Ui.has("Анализатор не подключен"))
        Ui.click("Закрыть")
        assertFalse(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertEquals("NAVIGATE_DEVICES_TAB", result(false, "Сделать полный снимок памяти", "Перейти к подключению"))
    }

    @Test
    fun importSavesTheSnapshotsMeasurementsToNotebookAndDatabase() {
        returningUser()
        val main = launchMain().get()
        // Menu item 1 starts settings for a result. Its intent is kept so that receiveResult can
        // later hand MainActivity a cancelled settings result before the notebook is read.
        shadowOf(main).clickMenuItem(1)
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        SnapshotManager.saveSnapshot(app, "4660", memoryImage())
        service()
        assertTrue(Ui.has("Прибор №4660"))

        // The first import keeps water skipping on by default: two of the three slots are saved,
        // each with fat 3.5 and density 1028.5.
        Ui.click("Импорт", exact = true)
        assertTrue(Ui.has("Снимок №4660"))
        Ui.click("Импортировать")
        assertTrue(Ui.shows("Импортировано: 2 (пропущено воды: 1)"))
        val rows = runBlocking { main.db.measurementDao().getAllMeasurements().first() }
        assertEquals(listOf(3.5, 3.5), rows.map { it.fat })
        assertEquals(1028.5, rows.first().density!!, 1e-9)

        Ui.click("Импорт", exact = true)
        // The skip-water toggle is the clickable child of the node whose child text starts with
        // the option label. Its click action is called directly, so the second import takes all
        // three slots.
        Ui.nodes().first { n -> n.children.any { Ui.textOf(it).startsWith("Пропускать промывку/воду") } }.children
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        Ui.click("Импортировать")
        assertTrue(Ui.shows("Импортировано 3 измерений в Блокнот!"))
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("15.12.2026 14:20", "15.12.2026 14:30", "15.12.2026 14:10"),
            main.notebookViewModel.entries.value.map { it.time })
    }

    @Test
    fun sendSharesTheFileAndDeleteRemovesItAndItsIndexEntry() {
        // The returned fileName names the file under filesDir/snapshots. That path must exist
        // before sharing and be gone after deletion.
        val meta = SnapshotManager.saveSnapshot(app, "4660", memoryImage())
        val screen = service()
        val file = File(File(app.filesDir, "snapshots"), meta.fileName)
        assertTrue(file.exists())

        Ui.click("Отправить", exact = true)
        Ui.click("Другое приложение")
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent. Its stream must be the FileProvider URI for that same
        // file under the app's provider authority.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(FileProvider.getUriForFile(app, "com.example.clever_2.fileprovider", file),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // Deleting must remove both the file and the entry that getSavedSnapshots reads, after
        // which the list shows its empty text.
        Ui.click("Удалить")
        assertTrue(Ui.has("Удалить снимок?"))
        Ui.click("ДА, УДАЛИТЬ")
        assertFalse(file.exists())
        assertTrue(SnapshotManager.getSavedSnapshots(app).isEmpty())
        assertTrue(Ui.has("Нет сохранённых снимков памяти"))
    }
}
