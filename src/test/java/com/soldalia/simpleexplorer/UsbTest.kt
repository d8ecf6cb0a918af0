package com.soldalia.simpleexplorer

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import coil.request.SuccessResult
import coil.util.CoilUtils
import com.soldalia.simpleexplorer.core.Paths
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.stubs.UsbDrive
import com.soldalia.simpleexplorer.ui.MainActivity
import com.soldalia.simpleexplorer.vfs.UsbAccess
import com.soldalia.simpleexplorer.vfs.UsbVfs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A USB drive reached through the storage access framework. */
@RunWith(RobolectricTestRunner::class)
class UsbTest {
    /**
     * Used for both the plugged-in volume and the tree URI the picker returns; a tree of any other
     * uuid has to be refused.
     */
    private val uuid = "1A2B-3C4D"
    /**
     * Set inside start's before block, so it can be read only after start has run.
     */
    private lateinit var drive: File

    /**
     * The block runs after Device.boot, so Device.storage is already set. It also runs before
     * MainActivity launches, so the drive is already plugged in when Home first draws.
     */
    private fun start() = Ui.start {
        drive = File(Device.storage.parentFile, "usb-drive")
        File(drive, "Pics").mkdirs()
        File(drive, "a.txt").writeText("on the drive")
        Ui.jpeg(File(drive, "Pics/p.jpg"), 20, 20)
        File(Device.storage, "local.txt").writeText("from the phone")
        UsbDrive.plugIn(Ui.app, uuid, drive)
    }

    /** Taps the drive on Home, Continue, and answers the folder picker with [picked]. */
    private fun openDrive(act: MainActivity, picked: android.net.Uri) {
        // Climbs two parents from the label to the clickable card, so a change in that card's view
        // depth breaks this line.
        Ui.find(act.pane.b.specialContent) { it is android.widget.TextView && it.text == "USB drive" }!!.let { it.parent.parent as View }.performClick()
        Ui.press(Ui.dialogWith("Allow access to USB drive"), BUTTON_POSITIVE)
        // The recorded request is taken off the queue, and receiveResult hands back the picked URI
        // as if the system picker had returned it.
        val ask = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.action)
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(picked)); Ui.idle()
    }

    @Test fun askOnceThenBrowseWithThumbnailsAndFileJobs() {
        val act = start()
        assertTrue(Ui.texts(act.b.root).containsAll(listOf("USB drive", "Tap to open")))
        // A tree from a different volume must be turned down with a message before any access is
        // kept.
        openDrive(act, UsbDrive.treeUri("0000-9999"))
        Ui.dialogWith("That was a different place").dismiss()
        openDrive(act, UsbDrive.treeUri(uuid))
        // The message joins the location and the empty-state text, so a failure shows where the
        // pane ended up.
        assertEquals(act.pane.location.toString() + act.pane.b.empty.text, listOf("Pics", "a.txt"), Ui.names(act))
        Ui.tap(act, "Pics")
        val icon = Ui.row(act, "p.jpg").findViewById<ImageView>(R.id.icon)
        // The thumbnail has to load through the drive's document URI, so a success from Coil
        // proves reading works there.
        assertTrue("thumbnail", Ui.idle { CoilUtils.result(icon) is SuccessResult })

        Ui.nav(act, R.id.nav_internal)
        Ui.select(act, "local.txt"); Ui.action(act, "Copy")
        // Back returns from Internal storage to Pics on the drive, not to Home, because navigation
        // history is kept.
        act.onBackPressedDispatcher.onBackPressed(); Ui.idle()            // back in Pics on the drive
        Ui.pasteHere(act)
        assertTrue(Ui.idle { File(drive, "Pics/local.txt").readText() == "from the phone" })
        // After the rename, entry 0 of the New dialog makes a folder, and the expected list has
        // that folder before the files.
        Ui.select(act, "local.txt"); Ui.action(act, "Rename"); Ui.type("moved.txt")
        Ui.menu(act, R.id.menu_new); Ui.pick(0); Ui.type("New")
        assertEquals(listOf("New", "moved.txt", "p.jpg"), Ui.names(act))
        Ui.select(act, "moved.txt"); Ui.action(act, "Copy")
        Ui.nav(act, R.id.nav_internal); Ui.pasteHere(act)
        assertTrue(Ui.idle { File(Device.storage, "moved.txt").readText() == "from the phone" })
        act.onBackPressedDispatcher.onBackPressed(); Ui.idle()
        Ui.select(act, "moved.txt"); Ui.action(act, "Delete")
        Ui.press(Ui.dialogWith("This can't be undone."), BUTTON_POSITIVE)
        assertTrue(Ui.idle { !File(drive, "Pics/moved.txt").exists() })

        // A lambda, so each call reads the drawer menu as it stands at that moment.
        val drawer = { (0 until act.b.nav.menu.size()).map { act.b.nav.menu.getItem(it).title.toString() } }
        assertTrue(drawer().contains("USB drive"))
        // Removing the volume fires the storage callbacks, and the drive's drawer entry must go.
        Device.removeVolume(Ui.app, uuid); Ui.idle()
        assertFalse(drawer().contains("USB drive"))
    }

    @Test fun pathsMapToDocumentIdsUnderTheBestGrant() {
        start()
        val sub = UsbDrive.treeUri(uuid, "Pics")
        // At first only the Pics subtree is granted, so it becomes the top of the drive as far as
        // UsbAccess can tell.
        assertTrue(UsbAccess.accept(uuid, sub))
        assertEquals("usb://$uuid/Pics", UsbAccess.topFor("usb://$uuid/Pics/p.jpg"))
        // a.txt sits outside the only grant, so no top is found for it.
        assertNull(UsbAccess.topFor("usb://$uuid/a.txt"))                  // outside the grant
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(sub, "$uuid:Pics/p.jpg"), UsbVfs.docUri("usb://$uuid/Pics/p.jpg"))
        // Pics, the top of the only grant, reports no parent to go up to.
        assertNull(Paths.parent("usb://$uuid/Pics"))

        val whole = UsbDrive.treeUri(uuid)
        assertTrue(UsbAccess.accept(uuid, whole))
        assertEquals("usb://$uuid", UsbAccess.entryPath(uuid))
        // Once the whole drive is granted, paths under Pics still resolve through the narrower
        // Pics grant, while a.txt resolves through the whole-drive grant.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(sub, "$uuid:Pics/p.jpg"), UsbVfs.docUri("usb://$uuid/Pics/p.jpg"))
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(whole, "$uuid:a.txt"), UsbVfs.docUri("usb://$uuid/a.txt"))
    }
}
