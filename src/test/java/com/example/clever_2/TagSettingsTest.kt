/*
 * Tests the tag settings screen against the app's Room database, which the tests read directly
 * through the tag configuration DAO. The screen does its database work asynchronously, so waitFor
 * mixes real sleeps with looper time until a condition holds, and open waits until the 17 default
 * tags are listed. controls finds each row's controls in the semantics tree by their roles, and
 * press calls their click actions. Validation messages are read from toasts, and the main tag
 * sheet is checked to list only active tags.
 */
package com.example.clever_2

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.example.clever_2.core.database.AppDatabase
import com.example.clever_2.core.database.TagConfigurationEntity
import com.example.clever_2.core.database.TagType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The tag settings screen over the app's database. */
@RunWith(RobolectricTestRunner::class)
class TagSettingsTest : AppTestBase() {
    /**
     * The getter fetches the DAO again from AppDatabase.getDatabase on every access.
     */
    private val dao get() = AppDatabase.getDatabase(app).tagConfigurationDao()

    /**
     * runBlocking takes the first emission of the ordered flow, so each call returns a snapshot in
     * the database's sort order.
     */
    private fun tags(): List<TagConfigurationEntity> = runBlocking { dao.getAllOrdered().first() }

    /**
     * single throws when the key is missing or appears more than once.
     */
    private fun tag(key: String) = tags().single { it.key == key }

    /** Lets the database work launched by the screen finish, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Runs up to 100 rounds of 20 ms real sleep plus 100 ms of looper time. On success it
        // idles once more so the UI catches up with the data; the final assert reports a timeout.
        repeat(100) { if (done()) { Ui.idle(); return }; Thread.sleep(20); Ui.idle(100) }
        assertTrue(done())
    }

    private fun open(): TagSettingsActivity = Robolectric.buildActivity(TagSettingsActivity::class.java).setup().get().also {
        // Waiting for both the 17 rows and a visible name ensures the list is drawn, not just that
        // the data exists.
        waitFor { tags().size == 17 && Ui.has("Хозяйство") }
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * The row's checkbox, switch, up, down and edit controls, in that order. The list keeps its
     * first row in place when another moves above it, so it is scrolled to the top first.
     */
    private fun controls(name: String): List<SemanticsNode> {
        Ui.nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }.config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        Ui.idle()
        fun SemanticsNode.roles() = all().filter { it.config.getOrNull(SemanticsProperties.Role) != null }
        // A row is a node that holds the name and exactly five role-bearing nodes; the smallest
        // such node is taken. minBy throws if no row matches.
        return Ui.nodes().filter { n -> n.all().any { Ui.textOf(it) == name } && n.roles().size == 5 }.minBy { it.all().size }.roles()
    }

    /**
     * Returns true when the upper name comes before the lower one in the screen texts. If the
     * lower name is missing, indexOf gives -1, the range 0 until -1 is empty, and the check fails.
     */
    private fun shownFirst(upper: String, lower: String) =
        controls(upper).isNotEmpty() && Ui.texts().let { it.indexOf(upper) in 0 until it.indexOf(lower) }

    private fun on(name: String, control: Int) =
        controls(name)[control].config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /**
     * press idles after the click so recomposition and the launched database work can start.
     */
    private fun press(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!.invoke(); Ui.idle() }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun listFollowsSortOrderAndAddingValidatesTheSheet() {
        open()
        val onScreen = Ui.texts()
        val names = tags().map { it.name }.filter { it in onScreen }
        assertTrue(names.size > 5)
        // The DAO's names, kept to those on screen, must appear in the same order as the screen
        // texts, so the list follows sortOrder.
        assertEquals(names, onScreen.filter { it in names })

        Ui.click("Добавить тег")
        // Saving with empty fields, then with a key that starts with a digit, then with a dropdown
        // that has no options must each be refused with its own toast before a valid tag is
        // stored.
        Ui.click("Сохранить", exact = true)
        assertEquals("Заполните имя и ключ", toast())
        Ui.type("Название", "Партия")
        Ui.type("Ключ (латиница)", "1batch")
        Ui.click("Сохранить", exact = true)
        assertEquals("Ключ: латиница, цифры и «_», начинается с буквы", toast())
        Ui.type("Ключ (латиница)", "batch")
        Ui.click("Текст", exact = true)
        Ui.click("Выпадающий список", exact = true)
        Ui.click("Сохранить", exact = true)
        assertEquals("Добавьте варианты для списка", toast())
        // " A, ,B " is trimmed to A and B with the empty item dropped and stored as ["A","B"]. Its
        // sortOrder of 18 follows the 17 defaults.
        Ui.type("Варианты через запятую", " A, ,B ")
        Ui.click("Сохранить", exact = true)
        waitFor { tags().any { it.key == "batch" } }
        val batch = tag("batch")
        assertEquals(listOf("Партия", "batch", TagType.DROPDOWN, """["A","B"]""", 18), listOf(batch.name, batch.key, batch.type, batch.options, batch.sortOrder))

        Ui.click("Добавить тег")
        Ui.type("Название", "Ещё партия")
        Ui.type("Ключ (латиница)", "batch")
        Ui.click("Сохранить", exact = true)
        // A second tag with the same key is refused, and the count stays at 18.
        waitFor { toast() == "Тег с таким ключом уже существует" }
        assertEquals(18, tags().size)
    }

    @Test
    fun editDeleteAndTheRowSwitches() {
        open()
        // Control 4 is edit. After renaming, the key farmInn stays the same and the type is still
        // TEXT.
        press(controls("ИНН хозяйства")[4])
        Ui.type("Название", "ИНН")
        Ui.click("Сохранить", exact = true)
        waitFor { tag("farmInn").name == "ИНН" }
        assertEquals(TagType.TEXT, tag("farmInn").type)

        // Control 0 is the quick checkbox and control 1 the active switch. Turning the switch off
        // and on again leaves isQuick set.
        press(controls("ИНН")[0])
        waitFor { tag("farmInn").isQuick && on("ИНН", 0) }
        press(controls("ИНН")[1])
        waitFor { !tag("farmInn").isActive && !on("ИНН", 1) }
        press(controls("ИНН")[1])
        waitFor { tag("farmInn").isActive && on("ИНН", 1) }
        assertTrue(tag("farmInn").isQuick)

        // Delete in the edit sheet asks to make the tag inactive. Once confirmed with the last
        // Delete node, it only clears isActive; tag() would throw if the row were gone.
        press(controls("Местоположение")[4])
        Ui.click("Удалить", exact = true)
        assertTrue(Ui.has("Вы действительно хотите сделать тег 'Местоположение' неактивным?"))
        Ui.click("Удалить", exact = true, index = -1)
        waitFor { !tag("farmLocation").isActive }
    }

    @Test
    fun arrowsSwapNeighboursAndResetRestoresTheDefaults() {
        open()
        // Control 2 moves the row up, so farmInn and farmName swap sortOrder 2 and 1 and the
        // screen order follows. Control 3 swaps them back.
        press(controls("ИНН хозяйства")[2])
        waitFor { tag("farmInn").sortOrder == 1 && shownFirst("ИНН хозяйства", "Хозяйство") }
        assertEquals(2, tag("farmName").sortOrder)
        press(controls("ИНН хозяйства")[3])
        waitFor { tag("farmInn").sortOrder == 2 && shownFirst("Хозяйство", "ИНН хозяйства") }
        assertEquals(1, tag("farmName").sortOrder)
        press(controls("Хозяйство")[1])
        waitFor { !tag("farmName").isActive }

        Ui.click("Меню")
        Ui.click("Сбросить теги по умолчанию")
        Ui.click("Сбросить", exact = true)
        // The reset must restore 17 active tags numbered 1 to 17, with farmName first, undoing
        // both the switch and the swaps.
        waitFor { tags().size == 17 && tags().all { it.isActive } }
        assertEquals((1..17).toList(), tags().map { it.sortOrder })
        assertEquals("farmName", tags().first().key)
    }

    @Test
    fun onlyActiveTagsAppearInTheMainTagSheet() {
        returningUser()
        // The controller is kept so the screen can be destroyed before MainActivity launches.
        val screen = Robolectric.buildActivity(TagSettingsActivity::class.java).setup()
        waitFor { tags().size == 17 && Ui.has("Хозяйство") }
        press(controls("ИНН хозяйства")[1])
        waitFor { !tag("farmInn").isActive }
        screen.pause().stop().destroy()
        val main = launchMain().get()
        // A session header gives the Session tab a tags button at index 0. The sheet must show an
        // active tag and leave out the switched-off one.
        main.connection.upsertSessionHeader("4660")
        Ui.click("Сеанс", exact = true)
        Ui.click("Теги", exact = true, index = 0)
        assertTrue(Ui.shows("Метаданные пробы (Теги)"))
        assertTrue(Ui.has("Местоположение"))
        assertFalse(Ui.has("ИНН хозяйства"))
    }
}
