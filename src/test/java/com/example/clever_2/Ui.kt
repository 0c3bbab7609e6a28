package com.example.clever_2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * Test helpers that read and drive the screens the way a user does: through the windows on
 * screen and the Compose semantics tree (texts, clicks), with the clock moved by hand so that
 * endless animations don't stall the main looper.
 */
object Ui {
    /**
     * Frames run only as the test moves the clock. Compose keeps one UI dispatcher per JVM, bound
     * to the first test's Choreographer; it is pointed at this test's one and its pending flags
     * are cleared, or a later test's screens would never recompose.
     */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    }

    /**
     * Lets time pass on the main looper: posted work, frames and animations run. Robolectric's
     * windows don't draw, and Compose lays out as it draws, so the layout pass is run here.
     */
    fun idle(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        windows().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(global) as List<View>).filter { it.isAttachedToWindow }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    fun nodes(): List<SemanticsNode> =
        windows().flatMap { composeRoots(it) }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.flatten() }

    fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ") { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")

    /** Every text on screen: Compose texts and descriptions, and the texts of classic Views. */
    fun texts(): List<String> {
        val views = mutableListOf<String>()
        fun walk(v: View) {
            if (v is android.widget.TextView && v.isShown && v.text.isNotEmpty()) views += v.text.toString()
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        windows().forEach { walk(it) }
        return nodes().map { textOf(it) }.filter { it.isNotBlank() } + views
    }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Lets up to [ms] of app time pass until [text] is on screen, with real time for the IO pool. */
    fun shows(text: String, ms: Long = 6000): Boolean {
        var waited = 0L
        while (!has(text)) {
            if (waited >= ms) return false
            Thread.sleep(20); idle(100); waited += 100
        }
        return true
    }

    /** Clicks the [index]-th (from the end if negative) innermost clickable node that shows [text] (or holds it among its children). */
    fun click(text: String, exact: Boolean = false, index: Int = 0) {
        val candidates = nodes().filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null }
            .filter { n -> n.flatten().any { t -> textOf(t).let { if (exact) it == text else it.contains(text) } } }
        val target = candidates.filter { c -> candidates.none { it !== c && it.id in c.flatten().map { d -> d.id } } }
            .let { it.getOrNull(if (index < 0) it.size + index else index) }
            ?: throw AssertionError("nothing clickable shows '$text' in ${texts()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Long-presses the card that shows [text]. */
    fun longClick(text: String) {
        val target = nodes().filter { it.config.getOrNull(SemanticsActions.OnLongClick) != null }
            .firstOrNull { n -> n.flatten().any { textOf(it).contains(text) } } ?: throw AssertionError("no long-press on '$text'")
        target.config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    /** Types into the text field whose label or text shows [label]. */
    fun type(label: String, value: String) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .firstOrNull { n -> n.flatten().any { textOf(it).contains(label) } }
            ?: throw AssertionError("no field '$label' in ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
        idle()
    }

    /** Clicks the classic View (button, list row) that shows [text]. */
    fun clickView(text: String) {
        fun find(v: View, exact: Boolean): View? =
            if (v is android.widget.TextView && v.isShown && v.text.toString().let { if (exact) it == text else it.contains(text) }) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), exact) } }
        val view = windows().reversed().firstNotNullOfOrNull { find(it, true) ?: find(it, false) }
            ?: throw AssertionError("no view '$text' in ${texts()}")
        val list = view.parent as? android.widget.AbsListView
        when {
            list != null -> list.performItemClick(view, list.getPositionForView(view), 0)
            view.isClickable -> view.performClick()
            else -> (view.parent as View).performClick()
        }
        idle()
    }

    /** Draws the screen into a PNG file: the activity's window, and dialogs centred over it. */
    fun screenshot(file: File) {
        val all = windows()
        val root = all.first()
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        all.forEach { w ->
            canvas.save()
            if (w !== root) canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
