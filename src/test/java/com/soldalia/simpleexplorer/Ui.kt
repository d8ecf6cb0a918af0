package com.soldalia.simpleexplorer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soldalia.simpleexplorer.core.Clipboard
import com.soldalia.simpleexplorer.core.MediaLibrary
import com.soldalia.simpleexplorer.core.Storage
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.ui.FileAdapter
import com.soldalia.simpleexplorer.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Drives the app as a user would: its start, the main looper, and the texts on screen. */
object Ui {
    val app get() = RuntimeEnvironment.getApplication()

    /** The phone (stand-in) is booted, then MainActivity starts from the launcher's intent. */
    fun start(allFiles: Boolean = true, before: () -> Unit = {}): MainActivity {
        // A new app process: nothing kept in memory from an earlier test in this JVM.
        MediaLibrary.invalidate(); Clipboard.clear(); Storage.forget()
        Device.boot(app, allFiles)
        before()
        return relaunch()
    }

    /** The last started MainActivity's controller (to pause and resume it). */
    lateinit var controller: ActivityController<MainActivity>

    /** Another start of MainActivity in the same app, as after the user reopens it. */
    fun relaunch(): MainActivity {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        return controller.get().also { idle() }
    }

    /** Taps an entry of the selection bar (Copy, Cut, Delete, Rename, More, Restore, …). */
    fun action(act: MainActivity, label: String) {
        find(act.pane.b.actionBar) { it is TextView && it.text == label }!!.let { it.parent as View }.performClick()
        idle()
    }

    /** Picks an entry of the popup menu on top (the selection bar's More). */
    fun popup(title: String) {
        val pop = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until pop.menu.size()).map { pop.menu.getItem(it) }.first { it.title == title }
        shadowOf(pop).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** Runs the main looper until [done] holds (background work included), at most 10 s;
     *  without [done], for a moment that lets background work come back. */
    fun idle(done: (() -> Boolean)? = null): Boolean {
        if (done == null) { repeat(8) { frame(); Thread.sleep(15) }; return true }
        val end = System.currentTimeMillis() + if (done()) 0 else 10_000
        do {
            frame()
            if (done()) return true
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Picks a drawer entry. */
    fun nav(act: MainActivity, id: Int) { act.b.nav.menu.performIdentifierAction(id, 0); idle() }

    /** Picks an entry of the top menu. */
    fun menu(act: MainActivity, id: Int) { shadowOf(act).clickMenuItem(id); idle() }

    /** The names the current pane's list shows, in order, once its load has finished. */
    fun names(act: MainActivity): List<String> {
        idle { !act.pane.b.loading.isShown }
        return (act.pane.b.list.adapter as FileAdapter).items.map { it.name }
    }

    /** The row showing [name], scrolled into view. */
    fun row(act: MainActivity, name: String): View {
        val list = act.pane.b.list
        list.scrollToPosition(names(act).indexOf(name).also { check(it >= 0) { "no \"$name\" in ${names(act)}" } })
        fun shown() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.name).text == name }
        idle { shown() != null }
        return shown()!!
    }

    fun tap(act: MainActivity, name: String) { row(act, name).performClick(); idle() }
    fun longPress(act: MainActivity, name: String) { row(act, name).performLongClick(); idle() }

    /** The dialog on top, once it is showing. */
    fun dialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { idle() }

    /** A real JPEG of [w] × [h] pixels (written by the JDK, so it decodes in any graphics mode). */
    fun jpeg(f: File, w: Int, h: Int) {
        f.parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f)
    }

    /** The dialog on top once it shows [text] (a title, message or button). */
    fun dialogWith(text: String): AlertDialog {
        val found = idle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { d -> d.isShowing && texts(d.window!!.decorView).any { text in it } } == true }
        check(found) { "no dialog with \"$text\"; on top: ${(ShadowDialog.getLatestDialog() as? AlertDialog)?.let { texts(it.window!!.decorView) }}" }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Picks entry [i] of the list dialog on top. */
    fun pick(i: Int) { dialog().listView.performItemClick(null, i, i.toLong()); idle() }

    /** Long-presses the first name, then taps the others: a selection of them all. */
    fun select(act: MainActivity, vararg names: String) {
        longPress(act, names[0]); names.drop(1).forEach { tap(act, it) }
    }

    /** Presses Paste on the current folder's paste bar and waits until the list is loaded again. */
    fun pasteHere(act: MainActivity) { act.pane.b.pasteButton.performClick(); idle() }

    /** Types into the text dialog on top and presses OK. */
    fun type(text: String) {
        val d = dialog()
        (find(d.window!!.decorView) { it is EditText } as EditText).setText(text)
        press(d, AlertDialog.BUTTON_POSITIVE)
    }

    fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }

    fun find(v: View, test: (View) -> Boolean): View? = when {
        test(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), test) }
        else -> null
    }

    /** Lets the main looper's clock move on by a frame, so layout and animations run. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))

    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
