/*
 * Checks windows shown as tabs, the About dialog, and volumes that come and go while the app runs.
 * The tests open and close windows through the More popup, the drawer, a tab's close icon and
 * Back, and read the tab strip and action bar afterwards. Volume changes go through Device, which
 * notifies the app's storage callbacks.
 */
package com.soldalia.simpleexplorer

import android.content.DialogInterface
import android.view.View
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.ui.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Windows (tabs), About, and drives plugged in or pulled out while running. */
@RunWith(RobolectricTestRunner::class)
class WindowsTest {
    @Test fun windowsOpenSwitchAndClose() {
        val act = Ui.start { File(Device.storage, "Docs").mkdirs() }
        Ui.nav(act, R.id.nav_internal)
        Ui.longPress(act, "Docs")
        Ui.action(act, "More")
        Ui.popup("Open in new window")
        // The tab strip appears only once a second window exists.
        assertEquals(View.VISIBLE, act.b.tabs.visibility)
        assertEquals(2, act.b.tabs.tabCount)
        // The new window opens on the folder that was selected, and becomes the current pane.
        assertEquals(Location.Dir(File(Device.storage, "Docs").path), act.pane.location)

        Ui.nav(act, R.id.nav_new_window)
        assertEquals(3, act.b.tabs.tabCount)
        assertEquals(Location.Home, act.pane.location)
        act.b.tabs.getTabAt(0)!!.select(); Ui.idle()
        // The first window stayed in Internal storage, so selecting it brings that title back.
        assertEquals("Internal storage", act.supportActionBar!!.title)
        // the close icon on the first tab closes that window
        act.b.tabs.getTabAt(0)!!.customView!!.findViewById<View>(R.id.close).performClick(); Ui.idle()
        assertEquals(2, act.b.tabs.tabCount)
        act.onBackPressedDispatcher.onBackPressed(); Ui.idle()   // Docs → Home
        // Back on a window's Home closes that window, and with one left the tabs hide.
        act.onBackPressedDispatcher.onBackPressed(); Ui.idle()   // closes this window
        assertEquals(View.GONE, act.b.tabs.visibility)
    }

    @Test fun aboutShowsTheVersionAndChecksForUpdates() {
        val act = Ui.start()
        Ui.nav(act, R.id.nav_about)
        val about = Ui.dialog()
        // No update server is published here, so the check below is expected to end in "No
        // update".
        assertTrue(Ui.texts(about.window!!.decorView).any { it.startsWith("Version 1.6") })
        Ui.press(about, DialogInterface.BUTTON_NEUTRAL)
        // Waits for a dialog other than About, since the check answers in a new one.
        assertTrue(Ui.idle { ShadowDialog.getLatestDialog() != about })
        assertTrue(Ui.texts(Ui.dialog().window!!.decorView).contains("No update"))
    }

    @Test fun drivesPluggedInOrPulledOutShowInTheDrawerAndOnHome() {
        val act = Ui.start()
        val sd = File(Device.storage.parentFile, "sdcard1").apply { mkdirs() }
        fun drawer() = (0 until act.b.nav.menu.size()).map { act.b.nav.menu.getItem(it).title.toString() }
        // A non-primary volume with a uuid; its description is the text the drawer and Home must
        // show.
        Device.addVolume(Ui.app, Device.volume("sd1", sd, "SD card", primary = false, uuid = "1234-5678")); Ui.idle()
        assertTrue(drawer().contains("SD card"))
        assertTrue(Ui.texts(act.b.root).contains("SD card"))
        // Removal is looked up by id "sd1", not by description.
        Device.removeVolume(Ui.app, "sd1"); Ui.idle()
        assertFalse(drawer().contains("SD card"))
        assertFalse(Ui.texts(act.b.root).contains("SD card"))
    }
}
