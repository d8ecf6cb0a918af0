/*
 * Drives the main activity through local browsing and checks what the pane shows after each step:
 * the action bar title, the listed names, the breadcrumb texts and the empty text. Each test
 * builds its folders under Device.storage in the block given to start, then moves by drawer items,
 * taps, Back, breadcrumbs or refresh. Some steps change the disk between two views, so the checks
 * show that each view reads the folder again.
 */
package com.soldalia.simpleexplorer

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.soldalia.simpleexplorer.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Local folders from the drawer, folder taps, breadcrumbs, Back, pull to refresh, empty and error texts. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Test fun browsesFoldersWithBreadcrumbsBackAndRefresh() {
        val act = Ui.start {
            File(Device.storage, "Docs/Sub").mkdirs()
            File(Device.storage, "Docs/a.txt").writeText("a")
        }
        Ui.nav(act, R.id.nav_internal)
        assertEquals("Internal storage", act.supportActionBar!!.title)
        assertTrue(Ui.names(act).contains("Docs"))
        Ui.tap(act, "Docs")
        assertEquals(listOf("Sub", "a.txt"), Ui.names(act))
        Ui.tap(act, "Sub")
        assertEquals(listOf("Internal storage", "Docs", "Sub"), Ui.texts(act.pane.b.crumbs))
        assertEquals("This folder is empty", act.pane.b.empty.text)

        File(Device.storage, "Docs/Sub/new.txt").writeText("n")
        // The swipe layout's private mListener is fetched and called directly in place of a pull
        // gesture; new.txt was written after Sub was shown, so it is listed only if the refresh
        // reads the folder again.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(act.pane.b.swipe, "mListener").onRefresh()
        assertEquals(listOf("new.txt"), Ui.names(act))

        act.onBackPressedDispatcher.onBackPressed(); Ui.idle()
        assertEquals("Docs", act.supportActionBar!!.title)
        // a breadcrumb goes straight up
        Ui.find(act.pane.b.crumbs) { it is android.widget.TextView && it.text == "Internal storage" }!!.performClick()
        Ui.idle()
        assertEquals("Internal storage", act.supportActionBar!!.title)
    }

    /**
     * Gone is deleted after it was opened, so the refresh cannot read it; the assertion message
     * carries the actual empty text.
     */
    @Test fun aFolderThatCantBeReadShowsTheErrorText() {
        val act = Ui.start { File(Device.storage, "Gone").mkdirs() }
        Ui.nav(act, R.id.nav_internal)
        Ui.tap(act, "Gone")
        File(Device.storage, "Gone").delete()
        Ui.menu(act, R.id.menu_refresh)
        Ui.names(act)
        assertEquals(View.VISIBLE, act.pane.b.empty.visibility)
        assertTrue(act.pane.b.empty.text.toString(), act.pane.b.empty.text.startsWith("Couldn't open this."))
    }

    /**
     * Only Download is created, so the Downloads item opens it and the Camera item gets the toast
     * instead.
     */
    @Test fun drawerOpensDownloadsAndCameraWhenTheyExist() {
        val act = Ui.start { File(Device.storage, "Download").mkdirs() }
        Ui.nav(act, R.id.nav_downloads)
        assertEquals("Download", act.supportActionBar!!.title)
        Ui.nav(act, R.id.nav_camera)
        assertEquals("Folder not found", ShadowToast.getTextOfLatestToast())
    }
}
