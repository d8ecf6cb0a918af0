package com.soldalia.simpleexplorer

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.CheckBox
import com.soldalia.simpleexplorer.core.RecycleBin
import com.soldalia.simpleexplorer.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Delete to the Recycle Bin or for good, the bin setting, and the bin itself. */
@RunWith(RobolectricTestRunner::class)
class BinTest {
    private fun f(path: String) = File(Device.storage, path).apply { parentFile!!.mkdirs(); writeText(path) }

    @Test fun deleteGoesToTheBinUnlessPermanentOrTheSettingIsOff() {
        val act = Ui.start { f("T/a.txt"); f("T/b.txt"); f("T/c.txt") }
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "T")
        Ui.select(act, "a.txt"); Ui.action(act, "Delete")
        Ui.press(Ui.dialogWith("You can get them back from the Recycle Bin."), BUTTON_POSITIVE)
        Ui.select(act, "b.txt"); Ui.action(act, "Delete")
        val d = Ui.dialogWith("Delete \"b.txt\"?")
        (Ui.find(d.window!!.decorView) { it is CheckBox } as CheckBox).isChecked = true
        Ui.press(d, BUTTON_POSITIVE)
        Ui.menu(act, R.id.menu_recycle)
        assertEquals("Deleted files are removed right away", ShadowToast.getTextOfLatestToast())
        Ui.select(act, "c.txt"); Ui.action(act, "Delete")
        Ui.press(Ui.dialogWith("This can't be undone."), BUTTON_POSITIVE)

        assertEquals(emptyList<String>(), Ui.names(act))
        assertEquals(listOf("a.txt"), RecycleBin.entries().map { it.name })
    }

    @Test fun theBinListsRestoresDeletesForeverAndEmpties() {
        val act = Ui.start {
            RecycleBin.trash(f("T/a.txt")); Thread.sleep(5); RecycleBin.trash(f("T/b.txt")); Thread.sleep(5); RecycleBin.trash(f("T/c.txt"))
            f("T/a.txt")                                     // the name is taken again
        }
        Ui.nav(act, R.id.nav_recycle)
        assertEquals(listOf("c.txt", "b.txt", "a.txt"), Ui.names(act))
        Ui.tap(act, "a.txt")
        Ui.press(Ui.dialogWith("Restore"), BUTTON_POSITIVE)
        assertEquals("T/a.txt", File(Device.storage, "T/a (1).txt").readText())

        Ui.select(act, "b.txt"); Ui.action(act, "Delete forever")
        Ui.press(Ui.dialogWith("Delete forever?"), BUTTON_POSITIVE)
        assertEquals(listOf("c.txt"), Ui.names(act))

        Ui.menu(act, R.id.menu_empty_bin)
        Ui.press(Ui.dialogWith("Empty Recycle Bin?"), BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), Ui.names(act))
        assertEquals("The Recycle Bin is empty", act.pane.b.empty.text)
        assertFalse(File(Device.storage, "T/b.txt").exists() || File(Device.storage, "T/c.txt").exists())
        Ui.menu(act, R.id.menu_empty_bin)
        assertEquals("The Recycle Bin is already empty", ShadowToast.getTextOfLatestToast())
    }

    @Test fun restoreNamesAndTheIndexRules() {
        Device.boot(Ui.app)
        val v = File(Device.storage, "A/Old").apply { mkdirs() }
        val dotted = File(Device.storage, "A/Photos.2019").apply { mkdirs() }
        RecycleBin.trash(v); RecycleBin.trash(f("A/r.txt")); RecycleBin.trash(f("B/r.txt"))
        RecycleBin.trash(dotted)
        assertEquals(4, RecycleBin.entries().size)         // same names from two folders both kept
        v.mkdirs(); dotted.mkdirs(); f("A/r.txt"); f("A/r (1).txt")
        val (folder, first) = RecycleBin.entries().let { it[0] to it[1] }
        assertTrue(RecycleBin.restore(folder).endsWith("/A/Old (1)"))
        assertTrue(RecycleBin.restore(first).endsWith("/A/r (2).txt"))
        val dottedEntry = RecycleBin.entries().single { it.name == "Photos.2019" }
        assertTrue(RecycleBin.restore(dottedEntry).endsWith("/A/Photos.2019 (1)"))  // a folder keeps its dot
        RecycleBin.entries().single().file.delete()         // a record whose file is gone is dropped
        assertEquals(0, RecycleBin.entries().size)
        File(RecycleBin.dir, "index.json").writeText("not json")
        assertEquals(0, RecycleBin.entries().size)
        assertFalse(RecycleBin.canTrash(File(RecycleBin.dir, "x").path))
    }
}
