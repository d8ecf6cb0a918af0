/*
 * Checks the folder views: sort order kept across starts, hidden files, the photo grid with
 * thumbnails, names and pinch zoom, and search. Each test builds its files in the before block of
 * Ui.start so they exist when MainActivity first loads, then opens Internal storage and reads back
 * the names the list shows. pinch builds multi-touch MotionEvents by hand and sends them to the
 * list. span reads the column count from the list's GridLayoutManager.
 */
package com.soldalia.simpleexplorer

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import coil.request.SuccessResult
import coil.util.CoilUtils
import com.soldalia.simpleexplorer.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Sort, hidden files, list / grid with photo folders, pinch, photo names and thumbnails, search. */
@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * The bytes are zeros of the given count, and the time is given in seconds and stored in
     * milliseconds, so sorting by size or date has fixed answers.
     */
    private fun file(path: String, bytes: Int, modifiedSec: Long) =
        File(Device.storage, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)); setLastModified(modifiedSec * 1000) }

    /**
     * Sizes and times are b.txt 3 B at 1000 s, a.jpg 10 B at 3000 s and c.log 1 B at 2000 s. The
     * folder z comes first in every order.
     */
    @Test fun sortOrderAndDirectionAreKeptAcrossStarts() {
        var act = Ui.start {
            file("S/b.txt", 3, 1000); file("S/a.jpg", 10, 3000); file("S/c.log", 1, 2000)
            File(Device.storage, "S/z").mkdirs()
        }
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "S")
        assertEquals(listOf("z", "a.jpg", "b.txt", "c.log"), Ui.names(act))
        Ui.menu(act, R.id.menu_sort)
        // Entry 2 is Size. Largest first gives a(10), b(3), c(1), which happens to equal the name
        // order.
        Ui.dialog().listView.performItemClick(null, 2, 2)   // Size: largest first
        assertEquals(listOf("z", "a.jpg", "b.txt", "c.log"), Ui.names(act))
        Ui.menu(act, R.id.menu_sort)
        // The positive button flips the direction, so the smallest comes first: c, b, a.
        Ui.press(Ui.dialog(), android.content.DialogInterface.BUTTON_POSITIVE)  // flip the direction
        assertEquals(listOf("z", "c.log", "b.txt", "a.jpg"), Ui.names(act))

        // A relaunch in the same process must keep the flipped size order.
        act = Ui.relaunch()
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "S")
        assertEquals(listOf("z", "c.log", "b.txt", "a.jpg"), Ui.names(act))
        Ui.menu(act, R.id.menu_sort)
        // Entry 1 is Date, newest first: a.jpg at 3000, c.log at 2000, b.txt at 1000.
        Ui.dialog().listView.performItemClick(null, 1, 1)   // Date: newest first
        assertEquals(listOf("z", "a.jpg", "c.log", "b.txt"), Ui.names(act))
    }

    @Test fun hiddenFilesShowOnlyWhenAskedFor() {
        val act = Ui.start { file("H/.secret", 1, 1); file("H/x.txt", 1, 1) }
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "H")
        assertEquals(listOf("x.txt"), Ui.names(act))
        // The menu entry is a toggle, so picking it twice hides .secret again.
        Ui.menu(act, R.id.menu_hidden)
        assertEquals(listOf(".secret", "x.txt"), Ui.names(act))
        Ui.menu(act, R.id.menu_hidden)
        assertEquals(listOf("x.txt"), Ui.names(act))
    }

    /**
     * A GridLayoutManager is expected in the list view as well, where the span is 1.
     */
    private fun span(act: com.soldalia.simpleexplorer.ui.MainActivity) =
        (act.pane.b.list.layoutManager as GridLayoutManager).spanCount

    /** Two fingers moving from [from] px apart to [to] px apart over the list. */
    private fun pinch(v: View, from: Float, to: Float) {
        // Every event shares this down time, so together they form one gesture.
        val t = SystemClock.uptimeMillis()
        // The pointers sit symmetrically around x = 200, gap apart; a gap of 200 puts them at 100
        // and 300. DOWN and UP carry a single pointer (n = 1).
        fun ev(action: Int, gap: Float, n: Int = 2): MotionEvent {
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = 200f + (if (it == 0) -gap else gap) / 2; y = 300f } }
            return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, from, 1))
        // The pointer index 1 is shifted into the action, marking the second finger's arrival.
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
        // Ten moves step the gap evenly; from 200 to 320 that is 212, 224 and on up to 320.
        for (i in 1..10) v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, from + (to - from) * i / 10))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, to, 1))
        Ui.idle()
    }

    @Test fun photoFoldersOpenAsAGridWithThumbnailsNamesAndPinchZoom() {
        val act = Ui.start {
            for (n in 1..4) Ui.jpeg(File(Device.storage, "Photos/p$n.jpg"), 40, 30)
        }
        Ui.nav(act, R.id.nav_internal); Ui.tap(act, "Photos")
        // No view was chosen, yet a folder of photos opens as a grid.
        assertTrue(span(act) > 1)
        val icon = Ui.row(act, "p1.jpg").findViewById<ImageView>(R.id.icon)
        assertTrue("thumbnail", Ui.idle { CoilUtils.result(icon) is SuccessResult })
        // No tint is laid over a loaded thumbnail.
        assertNull(icon.imageTintList)
        // Names are hidden in the photo grid until menu_photo_names turns them on.
        assertEquals(View.GONE, Ui.row(act, "p1.jpg").findViewById<View>(R.id.name).visibility)
        Ui.menu(act, R.id.menu_photo_names)
        assertEquals(View.VISIBLE, Ui.row(act, "p1.jpg").findViewById<View>(R.id.name).visibility)

        val columns = span(act)
        // Spreading the fingers from 200 to 320 px apart takes away exactly one column.
        pinch(act.pane.b.list, 200f, 320f)       // spread: bigger cells
        assertEquals(columns - 1, span(act))
        Ui.menu(act, R.id.menu_view)               // this folder as a list
        assertEquals(1, span(act))
        // Pinching in while in the list view returns to a grid.
        pinch(act.pane.b.list, 320f, 200f)       // pinch in a list: back to the grid
        assertTrue(span(act) > 1)
    }

    @Test fun searchFindsNamesUnderTheFolderOrSaysNothingFound() {
        val act = Ui.start { file("Docs/report.txt", 1, 1); file("Docs/notes.txt", 1, 1); file("report2.md", 1, 1) }
        Ui.nav(act, R.id.nav_internal)
        Ui.menu(act, R.id.menu_search)
        // Search runs from Internal storage and ignores case. It finds report.txt inside Docs and
        // report2.md at the top, in that order.
        Ui.type("REP")
        assertEquals("Search: REP", act.supportActionBar!!.title)
        assertEquals(listOf("report.txt", "report2.md"), Ui.names(act))
        Ui.menu(act, R.id.menu_search)
        Ui.type("zzz")
        assertEquals("Nothing found for \"zzz\"", act.pane.b.empty.text)
    }
}
