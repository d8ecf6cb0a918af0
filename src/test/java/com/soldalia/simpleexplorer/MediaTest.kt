/*
 * Checks the library categories, built from files under Device.storage, both as counts on Home and
 * as lists opened from the drawer. f gives each file a last-modified time 10,000 ms later than the
 * one before, starting at 1,000,000, so writing order is age order. Files inside a dot folder or
 * named with a leading dot are expected to be left out.
 */
package com.soldalia.simpleexplorer

import androidx.recyclerview.widget.GridLayoutManager
import com.soldalia.simpleexplorer.core.Category
import com.soldalia.simpleexplorer.core.MediaLibrary
import com.soldalia.simpleexplorer.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The Library (Images as albums, Music, Videos, Documents, Apps) and its counts on Home. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private var clock = 1_000_000L
    private fun f(path: String) = File(Device.storage, path).apply {
        parentFile!!.mkdirs(); writeText(path); setLastModified(clock); clock += 10_000
    }

    @Test fun libraryListsEachCategoryNewestFirstWithoutHiddenFiles() {
        val act = Ui.start {
            f("DCIM/Camera/a.jpg"); f("Pictures/b.png"); f("DCIM/Camera/c.jpg"); f(".hidden/h.jpg")
            f("Music/s1.mp3"); f("Music/s2.ogg"); f("Movies/v.mp4")
            f("Documents/d.pdf"); f("Documents/e.docx"); f("Download/app.apk")
        }
        val tiles = Ui.texts(act.b.root)
        // a.jpg and c.jpg share DCIM/Camera and b.png is in Pictures, so there are 2 albums;
        // .hidden/h.jpg adds none. Each other count is read as the text right after its category
        // label.
        assertTrue(Ui.idle { Ui.texts(act.b.root).containsAll(listOf("2 albums", "2", "1")) })
        val home = Ui.texts(act.b.root)
        assertEquals("2", home[home.indexOf("Music") + 1])
        assertEquals("1", home[home.indexOf("Videos") + 1])
        assertEquals("2", home[home.indexOf("Documents") + 1])
        assertEquals("1", home[home.indexOf("Apps") + 1])

        Ui.nav(act, R.id.nav_music)
        assertEquals(listOf("s2.ogg", "s1.mp3"), Ui.names(act))
        Ui.nav(act, R.id.nav_documents)
        assertEquals(listOf("e.docx", "d.pdf"), Ui.names(act))
        Ui.nav(act, R.id.nav_apps)
        assertEquals(listOf("app.apk"), Ui.names(act))
        Ui.nav(act, R.id.nav_images)
        // Albums are listed by name. Inside Camera, a.jpg comes before c.jpg, the order they were
        // written, and the list uses a grid with more than one column.
        assertEquals(listOf("Camera", "Pictures"), Ui.names(act))
        Ui.tap(act, "Camera")
        assertEquals(listOf("a.jpg", "c.jpg"), Ui.names(act))
        assertTrue((act.pane.b.list.layoutManager as GridLayoutManager).spanCount > 1)
        assertTrue(tiles.contains("Library"))
    }

    @Test fun hiddenPathsDocumentKindsAndEmptyCategories() {
        // Music skips both a/.b/x.mp3 and a/.y.mp3. Documents take readme.txt and the upper-case
        // s.ODT, and s.ODT, written last, is listed first. With no videos the count is 0 and the
        // page shows "No videos found".
        val act = Ui.start { f("a/.b/x.mp3"); f("a/.y.mp3"); f("a/z.mp3"); f("t/readme.txt"); f("t/s.ODT") }
        assertEquals(listOf("z.mp3"), MediaLibrary.files(Category.MUSIC).map { it.name })
        assertEquals(listOf("s.ODT", "readme.txt"), MediaLibrary.files(Category.DOCUMENTS).map { it.name })
        assertEquals(0, MediaLibrary.count(Category.VIDEOS))
        Ui.nav(act, R.id.nav_videos)
        assertEquals("No videos found", act.pane.b.empty.text)
    }
}
