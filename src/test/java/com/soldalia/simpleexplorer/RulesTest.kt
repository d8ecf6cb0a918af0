/*
 * Checks, without driving any screen, the helpers the browsing code relies on: Paths for local,
 * smb, ftp and usb paths, Prefs sorting, FileTypes kinds and extension stripping,
 * FileOps.uniqueName and Format.size. Device.boot is called where storage or preferences are
 * needed, and its result is used as the storage root. Each sort sets Prefs.sortBy and sortAsc just
 * before calling Prefs.sort, so the order depends on those settings at the time of the call.
 */
package com.soldalia.simpleexplorer

import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.FileKind
import com.soldalia.simpleexplorer.core.FileTypes
import com.soldalia.simpleexplorer.core.Format
import com.soldalia.simpleexplorer.core.Paths
import com.soldalia.simpleexplorer.core.Prefs
import com.soldalia.simpleexplorer.ops.FileOps
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.vfs.LocalVfs
import com.soldalia.simpleexplorer.vfs.ServerConfig
import com.soldalia.simpleexplorer.vfs.ServerStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the browsing jobs rest on: paths, sort orders, file kinds, sizes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Locally, the storage root is the top, has no parent, and a trailing slash is ignored. A path
     * outside storage has "/" as its top.
     */
    @Test fun pathsForLocalAndRemoteLocations() {
        val storage = Device.boot(Ui.app).path
        assertFalse(Paths.isRemote("$storage/a"))
        assertEquals(storage, Paths.top("$storage/a/b"))
        assertEquals("$storage/a", Paths.parent("$storage/a/b/"))
        assertNull(Paths.parent(storage))
        assertEquals("b", Paths.name("$storage/a/b/"))
        assertEquals("/", Paths.top("/elsewhere/x"))

        ServerStore.save(ServerConfig("pc1", "smb", "PC", "127.0.0.1", 0, "/Public/", "", "", ""))
        assertTrue(Paths.isRemote("smb://pc1/Public"))
        assertEquals("smb://pc1/Public", ServerStore.get("pc1")!!.rootPath)
        assertEquals("smb://pc1/Public", Paths.top("smb://pc1/Public/x/y"))
        assertNull(Paths.parent("smb://pc1/Public"))
        assertEquals("smb://pc1", Paths.top("smb://pc1/Other/y"))
        assertEquals("smb://pc1", Paths.parent("smb://pc1/Other"))
        assertEquals("PC", Paths.topLabel("smb://pc1/Other"))

        assertEquals("ftp://f1", Paths.top("ftp://f1/a/b"))
        assertEquals("ftp://f1/a", Paths.parent("ftp://f1/a/b"))
        assertNull(Paths.parent("ftp://f1/"))
        assertEquals("usb://1234-ABCD", Paths.top("usb://1234-ABCD/x"))
        assertEquals("x", Paths.name("usb://1234-ABCD/x"))
    }

    /**
     * Worked orders: by date ascending, 100, 200, 300 gives b, c, A. By size ascending, 10, 20, 30
     * gives A, c, b. By type ascending, gif, jpg, txt gives c, A, b. dir stays first in every
     * order, even though its date of 50 is the smallest.
     */
    @Test fun everySortOrderKeepsFoldersFirst() {
        Device.boot(Ui.app)
        val items = listOf(
            FileItem("b.txt", "/b.txt", false, 30, 100), FileItem("A.jpg", "/A.jpg", false, 10, 300),
            FileItem("c.gif", "/c.gif", false, 20, 200), FileItem("dir", "/dir", true, 0, 50))
        fun order(by: Int, asc: Boolean): List<String> {
            Prefs.sortBy = by; Prefs.sortAsc = asc
            return Prefs.sort(items).map { it.name }
        }
        assertEquals(listOf("dir", "A.jpg", "b.txt", "c.gif"), order(Prefs.SORT_NAME, true))
        assertEquals(listOf("dir", "c.gif", "b.txt", "A.jpg"), order(Prefs.SORT_NAME, false))
        assertEquals(listOf("dir", "b.txt", "c.gif", "A.jpg"), order(Prefs.SORT_DATE, true))
        assertEquals(listOf("dir", "A.jpg", "c.gif", "b.txt"), order(Prefs.SORT_DATE, false))
        assertEquals(listOf("dir", "A.jpg", "c.gif", "b.txt"), order(Prefs.SORT_SIZE, true))
        assertEquals(listOf("dir", "b.txt", "c.gif", "A.jpg"), order(Prefs.SORT_SIZE, false))
        assertEquals(listOf("dir", "c.gif", "A.jpg", "b.txt"), order(Prefs.SORT_TYPE, true))
        assertEquals(listOf("dir", "b.txt", "A.jpg", "c.gif"), order(Prefs.SORT_TYPE, false))
    }

    /**
     * A folder is FOLDER even when named x.zip. Extension matching ignores case, and "a.tar.gz"
     * counts as ARCHIVE. A name with no extension, or with only a leading dot, is OTHER. Stripping
     * removes only the last extension and keeps a dot file whole.
     */
    @Test fun fileKindsAndNamesAtTheirEdges() {
        assertEquals(FileKind.FOLDER, FileTypes.kind(FileItem("x.zip", "/x.zip", true, 0, 0)))
        assertEquals(FileKind.TEXT, FileTypes.kind("NOTES.TXT"))
        assertEquals(FileKind.ARCHIVE, FileTypes.kind("a.tar.gz"))
        assertEquals(FileKind.OTHER, FileTypes.kind("README"))
        assertEquals(FileKind.OTHER, FileTypes.kind(".bashrc"))
        assertEquals(".gitignore", FileTypes.nameWithoutExt(".gitignore"))
        assertEquals("a.tar", FileTypes.nameWithoutExt("a.tar.gz"))
        assertEquals("README", FileTypes.nameWithoutExt("README"))
    }

    /**
     * "report.txt" and "Report (1).txt" are both taken, so the next free name is "report (2).txt",
     * which shows that taken names are matched regardless of case. A folder adds the number after
     * its whole name, "v1.5 (1)", and a free name comes back unchanged.
     */
    @Test fun uniqueNamesSkipTakenOnesWhateverTheirCase() = runBlocking {
        val dir = Device.boot(Ui.app).resolve("U").apply { mkdirs() }
        listOf("report.txt", "Report (1).txt").forEach { dir.resolve(it).writeText("") }
        dir.resolve("v1.5").mkdirs()
        assertEquals("report (2).txt", FileOps.uniqueName(LocalVfs, dir.path, "report.txt", false))
        assertEquals("v1.5 (1)", FileOps.uniqueName(LocalVfs, dir.path, "v1.5", true))
        assertEquals("free.txt", FileOps.uniqueName(LocalVfs, dir.path, "free.txt", false))
    }

    /**
     * 1023 stays in bytes, and 1536 / 1024 gives "1.5 KB". An exact 100 KB shows no decimal. 5 shl
     * 50 bytes is 5 × 1024 TB, shown as "5120 TB" because TB is the largest unit used.
     */
    @Test fun sizesInReadableUnits() {
        assertEquals("0 B", Format.size(0))
        assertEquals("1023 B", Format.size(1023))
        assertEquals("1.5 KB", Format.size(1536))
        assertEquals("100 KB", Format.size(100 * 1024))
        assertEquals("5120 TB", Format.size(5L shl 50))
    }
}
