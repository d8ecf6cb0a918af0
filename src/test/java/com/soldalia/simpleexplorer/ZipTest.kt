/*
 * Covers ZIP work driven through the selection bar and dialogs: compressing under a free name,
 * extracting to a folder or into the current one, answering a name clash, reading CP437 entry
 * names and a failed extract, and folder properties. f and zip build the files in Device.storage
 * before the app starts, and open goes to folder Z through Internal storage.
 */
package com.soldalia.simpleexplorer

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.CheckBox
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** Compress to ZIP, extract (to a folder or here, conflicts, CP437 names), properties. */
@RunWith(RobolectricTestRunner::class)
class ZipTest {
    /**
     * The text defaults to the path, so the contents name their own file, as the check on
     * Folder/in.txt expects.
     */
    private fun f(path: String, text: String = path) = File(Device.storage, path).apply { parentFile!!.mkdirs(); writeText(text) }
    /**
     * The charset is used to encode the entry names, so IBM437 builds an archive with old-style
     * names.
     */
    private fun zip(path: String, charset: Charset, vararg entries: Pair<String, String>) =
        ZipOutputStream(File(Device.storage, path).apply { parentFile!!.mkdirs() }.outputStream(), charset).use { z ->
            entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
    private fun open(act: MainActivity) { Ui.nav(act, R.id.nav_internal); Ui.tap(act, "Z") }

    /**
     * Z.zip already exists, so the name suggested from the folder is taken, and the app must pick
     * "Z (1).zip".
     */
    @Test fun compressesAFolderAndTwoFilesUnderAFreeName() {
        val act = Ui.start { f("Z/Folder/in.txt"); f("Z/a.txt"); f("Z/b.txt"); f("Z/Z.zip") }
        open(act)
        Ui.select(act, "Folder", "a.txt", "b.txt"); Ui.action(act, "More"); Ui.popup("Compress to ZIP")
        Ui.press(Ui.dialogWith("Compress to ZIP"), BUTTON_POSITIVE)   // suggested: the folder's name
        val made = File(Device.storage, "Z/Z (1).zip")
        assertTrue(Ui.idle { made.exists() && "Z (1).zip" in Ui.names(act) })
        ZipFile(made).use { z ->
            assertEquals(listOf("Folder/", "Folder/in.txt", "a.txt", "b.txt"), z.entries().toList().map { it.name })
            assertEquals("Z/Folder/in.txt", z.getInputStream(z.getEntry("Folder/in.txt")).reader().readText())
        }
    }

    @Test fun extractsToAFolderOrHereWithConflictsAndOldNames() {
        val act = Ui.start {
            // "../evil.txt" would land outside Z, one level up, if it were extracted.
            zip("Z/arch.zip", Charsets.UTF_8, "d/in.txt" to "new in", "a.txt" to "new a", "../evil.txt" to "x")
            zip("Z/old.zip", Charset.forName("IBM437"), "café.txt" to "old")
            f("Z/a.txt", "old a")
            // 300,000 seeded random letters still take well over 100,000 bytes once deflated, so
            // the cut falls inside the entry data.
            zip("Z/cut.zip", Charsets.UTF_8, "big.bin" to Random(1).let { r -> String(CharArray(300_000) { 'a' + r.nextInt(26) }) })
            File(Device.storage, "Z/cut.zip").apply { writeBytes(readBytes().copyOf(100_000)) }   // ends partway through
        }
        open(act)
        // Entry 0 extracts into a new folder named after the archive.
        Ui.tap(act, "arch.zip"); Ui.pick(0)                            // to folder "arch"
        assertTrue(Ui.idle { File(Device.storage, "Z/arch/a.txt").exists() })
        assertEquals("new in", File(Device.storage, "Z/arch/d/in.txt").readText())

        // Entry 1 extracts here, where a.txt already exists, so a clash dialog appears; its
        // checkbox is ticked before the positive press.
        Ui.tap(act, "arch.zip"); Ui.pick(1)                            // here: a.txt clashes
        val ask = Ui.dialogWith("\"a.txt\" already exists")
        (Ui.find(ask.window!!.decorView) { it is CheckBox } as CheckBox).isChecked = true
        Ui.press(ask, BUTTON_POSITIVE)
        assertTrue(Ui.idle { File(Device.storage, "Z/a.txt").readText() == "new a" })
        // The ".." entry would have been written to storage's top folder.
        assertFalse(File(Device.storage, "evil.txt").exists())        // ".." entries are skipped

        Ui.tap(act, "cut.zip"); Ui.pick(1)                             // fails partway: no part-file is left
        Ui.dialogWith("Something went wrong")
        // A failed extract leaves no partial big.bin behind.
        assertFalse(File(Device.storage, "Z/big.bin").exists())

        Ui.select(act, "old.zip"); Ui.action(act, "More"); Ui.popup("Extract"); Ui.pick(0)
        // café.txt comes out under its right name only if the IBM437 name is read correctly.
        assertTrue(Ui.idle { File(Device.storage, "Z/old/café.txt").exists() })
    }

    @Test fun propertiesComputeTheSize() {
        val act = Ui.start { f("Z/Folder/in.txt", "12345"); f("Z/Folder/Sub/two.txt", "123") }
        open(act)
        Ui.select(act, "Folder"); Ui.action(act, "More"); Ui.popup("Properties")
        val d = Ui.dialogWith("Properties")
        // The folder's size sums the nested files: 5 + 3 = 8 B.
        assertTrue(Ui.idle { Ui.texts(d.window!!.decorView).any { "Type:  Folder" in it && "Size:  8 B" in it } })
    }
}
