/*
 * Runs file operations through the activity's menus, selection actions and dialogs, then checks
 * both the listed names and the real files under Device.storage. A file written by f holds its own
 * path by default, so a later readText shows which source a copy or rename came from. open goes to
 * Internal storage and taps into each given folder in turn. Paste conflicts are answered with the
 * dialog's positive, negative and neutral buttons, and a checkbox applies one answer to all
 * remaining clashes. The last test copies from a named pipe, so the copy stays in progress until
 * it is cancelled.
 */
package com.soldalia.simpleexplorer

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.CheckBox
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.ops.FileOps
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** New folder / text file, rename, copy or cut then paste with conflicts and cancel. */
@RunWith(RobolectricTestRunner::class)
class FileOpsTest {
    /**
     * The parent folders are made first so nested paths such as "src/Folder/in.txt" can be written
     * in one call.
     */
    private fun f(path: String, text: String = path) = File(Device.storage, path).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun open(act: MainActivity, vararg folders: String) {
        Ui.nav(act, R.id.nav_internal); folders.forEach { Ui.tap(act, it) }
    }

    /**
     * Pick 0 gives a folder and pick 1 a text file, as the isDirectory and isFile checks show. A
     * name with a slash is refused with a dialog, and a name of only spaces adds nothing, so the
     * listing stays the same.
     */
    @Test fun newFolderAndTextFileAndRefusedNames() {
        val act = Ui.start { File(Device.storage, "W").mkdirs() }
        open(act, "W")
        Ui.menu(act, R.id.menu_new); Ui.pick(0); Ui.type("Alpha")
        Ui.menu(act, R.id.menu_new); Ui.pick(1); Ui.type("note.txt")
        assertEquals(listOf("Alpha", "note.txt"), Ui.names(act))
        assertTrue(File(Device.storage, "W/Alpha").isDirectory && File(Device.storage, "W/note.txt").isFile)

        Ui.menu(act, R.id.menu_new); Ui.pick(0); Ui.type("a/b")
        Ui.dialogWith("\"a/b\" isn't a valid name")
        Ui.menu(act, R.id.menu_new); Ui.pick(1); Ui.type("   ")
        assertEquals(listOf("Alpha", "note.txt"), Ui.names(act))
    }

    /**
     * Renaming onto b.txt is refused, so c.txt keeps "R/a.txt", the text a.txt was created with.
     */
    @Test fun renameAndRenameOntoATakenName() {
        val act = Ui.start { f("R/a.txt"); f("R/b.txt") }
        open(act, "R")
        Ui.select(act, "a.txt"); Ui.action(act, "Rename"); Ui.type("c.txt")
        assertEquals(listOf("b.txt", "c.txt"), Ui.names(act))
        Ui.select(act, "c.txt"); Ui.action(act, "Rename"); Ui.type("b.txt")
        Ui.dialogWith("\"b.txt\" already exists")
        assertEquals("R/a.txt", File(Device.storage, "R/c.txt").readText())
    }

    /**
     * Pasting a copy into its own folder adds " (1)" before a file's extension and after a
     * folder's whole name, giving "one (1).txt" and "Folder (1)". In dst nothing clashes, so the
     * names stay as they are and the folder's contents come along.
     */
    @Test fun copyPasteKeepsBothWhereTheyAreAndCutMoves() {
        val act = Ui.start { f("src/one.txt"); f("src/two.txt"); f("src/Folder/in.txt"); File(Device.storage, "dst").mkdirs() }
        open(act, "src")
        Ui.select(act, "Folder", "one.txt", "two.txt"); Ui.action(act, "Copy")
        Ui.pasteHere(act)                                  // where they are: second copies
        assertEquals(listOf("Folder", "Folder (1)", "one (1).txt", "one.txt", "two (1).txt", "two.txt"), Ui.names(act))
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "dst")
        Ui.pasteHere(act)
        assertEquals(listOf("Folder", "one.txt", "two.txt"), Ui.names(act))
        assertEquals("src/Folder/in.txt", File(Device.storage, "dst/Folder/in.txt").readText())

        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "src")
        Ui.select(act, "Folder (1)"); Ui.action(act, "Cut")
        Ui.tap(act, "Folder (1)")
        // Folder (1) is open while it is the cut item, so pasting here would nest it in itself.
        // After the refusal the cut is chosen again from src and pasted into dst, which moves it.
        Ui.pasteHere(act)                                  // into itself: refused
        Ui.dialogWith("Can't put the folder \"Folder (1)\" inside itself")
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "src")
        Ui.select(act, "Folder (1)"); Ui.action(act, "Cut")
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "dst")
        Ui.pasteHere(act)
        assertTrue(File(Device.storage, "dst/Folder (1)/in.txt").isFile)
        assertFalse(File(Device.storage, "src/Folder (1)").exists())

        val dst = File(Device.storage, "dst")                // a cut pasted where it is stays as it is
        var done = false
        // FileOps.paste is called directly with cut set to true and the target being the item's
        // own folder. The callback sets done, and dst must list exactly what it held before, with
        // no " (1)" copy.
        FileOps.paste(act, listOf(FileItem("one.txt", "$dst/one.txt", false, 11, 0)), true, dst.path) { done = true }
        assertTrue(Ui.idle { done })
        assertEquals(listOf("Folder", "Folder (1)", "one.txt", "two.txt"), dst.list()!!.sorted())
    }

    /**
     * D asks about merging and each file asks on its own. Positive merges D, so b/D holds d1.txt
     * and d2.txt. Positive replaces x.txt with "new x", and negative skips y.txt, which keeps "old
     * y". The wait ends on a toast once b lists four entries: D, x.txt, y.txt and z.txt.
     */
    @Test fun conflictsAskReplaceSkipKeepBothOrMergeAndDoThisForAll() {
        val act = Ui.start {
            f("a/x.txt", "new x"); f("a/y.txt", "new y"); f("a/z.txt", "new z"); f("a/D/d1.txt")
            f("b/x.txt", "old x"); f("b/y.txt", "old y"); f("b/z.txt", "old z"); f("b/D/d2.txt")
        }
        open(act, "a")
        Ui.select(act, "D", "x.txt", "y.txt"); Ui.action(act, "Copy")
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "b")
        Ui.pasteHere(act)
        Ui.press(Ui.dialogWith("Merge"), BUTTON_POSITIVE)                     // D: merge
        Ui.press(Ui.dialogWith("\"x.txt\" already exists"), BUTTON_POSITIVE)  // Replace
        Ui.press(Ui.dialogWith("\"y.txt\" already exists"), BUTTON_NEGATIVE)  // Skip
        Ui.idle { ShadowToast.shownToastCount() > 0 && Ui.names(act).size == 4 }
        assertEquals(listOf("d1.txt", "d2.txt"), File(Device.storage, "b/D").list()!!.sorted())
        assertEquals("new x", File(Device.storage, "b/x.txt").readText())
        assertEquals("old y", File(Device.storage, "b/y.txt").readText())

        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "a")
        Ui.select(act, "x.txt", "y.txt", "z.txt"); Ui.action(act, "Copy")
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "b")
        Ui.pasteHere(act)
        // In the second round all three files clash. With the checkbox ticked, one neutral press
        // (Keep both) answers for x, y and z. The wait is on "z (1).txt", the last of the three.
        val ask = Ui.dialogWith("Keep both")
        (Ui.find(ask.window!!.decorView) { it is CheckBox } as CheckBox).isChecked = true
        Ui.press(ask, BUTTON_NEUTRAL)                                         // Keep both, for all three
        Ui.idle { File(Device.storage, "b/z (1).txt").exists() }
        assertEquals(listOf("D", "x (1).txt", "x.txt", "y (1).txt", "y.txt", "z (1).txt", "z.txt"), Ui.names(act))
    }

    /**
     * mkfifo must be available where the tests run. The writer sends 512 KB and then blocks on the
     * latch, so the copy reads bytes and then waits for more that do not come.
     */
    @Test fun cancelDuringALongCopyLeavesNoPartialFile() {
        val act = Ui.start { File(Device.storage, "dst").mkdirs() }
        val fifo = File(Device.storage, "src/stream.bin").apply { parentFile!!.mkdirs() }
        ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        val more = CountDownLatch(1)
        // the writer stops with a broken pipe once the copy has given up reading
        thread { runCatching { FileOutputStream(fifo).use { it.write(ByteArray(512 * 1024)); more.await(); it.write(ByteArray(512 * 1024)) } } }
        open(act, "src")
        Ui.select(act, "stream.bin"); Ui.action(act, "Copy")
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "dst")
        Ui.pasteHere(act)
        val target = File(Device.storage, "dst/stream.bin")
        // Some bytes in the target show the copy has begun. The negative button on the Copying
        // dialog cancels it, and only then is the latch released so the writer thread can end. The
        // copy must report "Cancelled" and leave no file at the target.
        assertTrue(Ui.idle { target.length() > 0 })                         // the copy is under way
        Ui.press(Ui.dialogWith("Copying"), BUTTON_NEGATIVE)
        more.countDown()
        assertTrue(Ui.idle { ShadowToast.getTextOfLatestToast() == "Cancelled" })
        assertFalse(target.exists())
    }
}
