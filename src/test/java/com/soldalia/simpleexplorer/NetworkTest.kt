/*
 * Runs the app against the real SMB and FTP servers from Servers, all on 127.0.0.1. add opens the
 * Network page, clicks the button with the given label, fills host, port and share, ticks guest
 * when no user is given or else enters user and password, then confirms. fileJobs takes an empty
 * remote folder through paste, rename, new folder, zip, extract, delete, the text editor, share
 * and copy back, checking the server's own folder on disk. error returns the empty-view text,
 * where failed listings report.
 */
package com.soldalia.simpleexplorer

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.ui.Location
import com.soldalia.simpleexplorer.ui.MainActivity
import com.soldalia.simpleexplorer.ui.TextEditorActivity
import com.soldalia.simpleexplorer.vfs.ServerStore
import com.soldalia.simpleexplorer.vfs.SmbVfs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Computers (SMB, Debian's smbd) and FTP servers (Apache FtpServer), on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Only FTP is stopped. smbd stays up, and samba() reuses it whenever its port answers.
     */
    @After fun stop() = Servers.stopFtp()

    private fun start() = Ui.start { File(Device.storage, "local.txt").writeText("from the phone") }

    private fun add(act: MainActivity, button: String, port: Int, user: String? = null, password: String = "", share: String = "") {
        Ui.nav(act, R.id.nav_network)
        Ui.find(act.pane.b.specialContent) { it is TextView && it.text == button }!!.performClick(); Ui.idle()
        val d = Ui.dialog()
        fun field(id: Int, text: String) = d.findViewById<EditText>(id)!!.setText(text)
        field(R.id.host, "127.0.0.1"); field(R.id.port, "$port"); field(R.id.share, share)
        d.findViewById<CheckBox>(R.id.guest)!!.isChecked = user == null
        if (user != null) { field(R.id.user, user); field(R.id.password, password) }
        Ui.press(d, BUTTON_POSITIVE)
    }

    /**
     * The names are read first, then the empty-view text the listing left behind.
     */
    private fun error(act: MainActivity): String { Ui.names(act); return act.pane.b.empty.text.toString() }

    /** Every file job on a remote folder that holds nothing yet, then the editor on a file there. */
    private fun fileJobs(act: MainActivity, remote: File) {
        Ui.nav(act, R.id.nav_internal)
        Ui.select(act, "local.txt"); Ui.action(act, "Copy")
        act.onBackPressedDispatcher.onBackPressed(); Ui.idle()             // back to the remote folder
        Ui.pasteHere(act)
        assertTrue(Ui.idle { File(remote, "local.txt").isFile && "local.txt" in Ui.names(act) })
        Ui.select(act, "local.txt"); Ui.action(act, "Rename"); Ui.type("r.txt")
        Ui.menu(act, R.id.menu_new); Ui.pick(0); Ui.type("Dir")
        // The zip goes next to r.txt, so the next wait is for r.zip in the remote listing.
        Ui.select(act, "r.txt"); Ui.action(act, "More"); Ui.popup("Compress to ZIP"); Ui.type("r.zip")
        assertTrue(Ui.idle { "r.zip" in Ui.names(act) })
        Ui.tap(act, "r.zip"); Ui.pick(0)                                 // extract to folder "r"
        assertTrue(Ui.idle { File(remote, "r/r.txt").isFile })
        Ui.select(act, "r.zip"); Ui.action(act, "Delete"); Ui.press(Ui.dialogWith("This can't be undone."), BUTTON_POSITIVE)
        // After the delete the names are Dir, r and r.txt, and r.txt still holds the text pasted
        // from the phone.
        assertTrue(Ui.idle { Ui.names(act) == listOf("Dir", "r", "r.txt") })
        assertEquals("from the phone", File(remote, "r.txt").readText())

        Ui.tap(act, "r.txt")
        // The editor is built from the intent the tap started. After menu items 1 and 2 are
        // clicked around the text change, the file on the server must hold "edited".
        val editor = Robolectric.buildActivity(TextEditorActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val text = editor.findViewById<EditText>(R.id.text)
        assertTrue(Ui.idle { text.text.toString() == "from the phone" })
        shadowOf(editor).clickMenuItem(1); Ui.idle(); text.setText("edited"); shadowOf(editor).clickMenuItem(2)
        assertTrue(Ui.idle { File(remote, "r.txt").readText() == "edited" })

        Ui.select(act, "r.txt"); Ui.action(act, "More"); Ui.popup("Share")   // through a copy in the cache
        assertTrue(Ui.idle { shadowOf(act).peekNextStartedActivity() != null })
        // The started intent carries another intent in EXTRA_INTENT. The EXTRA_STREAM URI of that
        // inner intent is read through the content resolver and must give the edited text.
        val shared = IntentCompat.getParcelableExtra(IntentCompat.getParcelableExtra(shadowOf(act).nextStartedActivity,
            Intent.EXTRA_INTENT, Intent::class.java)!!, Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("edited", act.contentResolver.openInputStream(shared)!!.use { it.reader().readText() })

        Ui.select(act, "r.txt"); Ui.action(act, "Copy")
        Ui.nav(act, R.id.nav_internal); Ui.pasteHere(act)
        assertTrue(Ui.idle { File(Device.storage, "r.txt").readText() == "edited" })
    }

    /**
     * Guest login lists exactly Private and Public, in that order. Public starts empty, so its
     * empty text is checked before the file jobs.
     */
    @Test fun smbComputerListsSharesHidingAdminOnesAndDoesEveryFileJob() {
        val samba = Servers.samba()
        val act = start()
        add(act, "Add computer", Servers.SMB_PORT)
        assertEquals(listOf("Private", "Public"), Ui.names(act))
        Ui.tap(act, "Public")
        assertEquals("This folder is empty", error(act))
        fileJobs(act, File(samba, "Public"))
        // The path is built from the one saved server's id. A stream is held open while opening a
        // missing path fails, and that stream is still read to the end.
        val path = "smb://${ServerStore.all().single().id}/Public/r.txt"  // a failing call leaves other streams open
        runBlocking { SmbVfs.openInput(path).use { inp ->
            assertTrue(runCatching { SmbVfs.openInput("$path.gone") }.isFailure)
            assertEquals("edited", inp.reader().readText())
        } }
    }

    /**
     * A guest login on FTP lands in the anonymous user's folder, which is why fileJobs checks
     * ftp/anonymous.
     */
    @Test fun ftpServerDoesEveryFileJob() {
        val ftp = Servers.ftp()
        val act = start()
        add(act, "Add FTP", Servers.FTP_PORT)
        assertEquals("This folder is empty", error(act))
        fileJobs(act, File(ftp, "anonymous"))
    }

    /**
     * A wrong SMB password, a wrong FTP password and port 4999, where nothing listens, each leave
     * their own message in the empty view.
     */
    @Test fun loginRefusedNothingListeningEditedToAShareAndRemoved() {
        Servers.samba(); Servers.ftp()
        val act = start()
        add(act, "Add computer", Servers.SMB_PORT, Servers.USER, "wrong")
        assertTrue(error(act), error(act).contains("Login failed. Check the user name and password."))
        add(act, "Add FTP", Servers.FTP_PORT, Servers.USER, "wrong")
        assertTrue(error(act), error(act).contains("FTP login failed. Check the user name and password."))
        add(act, "Add computer", 4999)
        assertTrue(error(act), error(act).contains("The computer refused the connection. Is file sharing turned on?"))

        // the first computer, edited: the right password and a share, then it opens in that share
        Ui.nav(act, R.id.nav_network)
        val smb = ServerStore.all().first { it.port == Servers.SMB_PORT }
        // The row is found through a label with the server's name whose grandparent view takes
        // long clicks; that grandparent gets the long click that opens the menu.
        Ui.find(act.pane.b.specialContent) { it is TextView && it.text == smb.name && (it.parent.parent as View).isLongClickable }!!
            .let { it.parent.parent as View }.performLongClick(); Ui.idle()
        Ui.popup("Edit")
        val d = Ui.dialog()
        d.findViewById<EditText>(R.id.password)!!.setText(Servers.PASSWORD)
        d.findViewById<EditText>(R.id.share)!!.setText("Private")
        Ui.press(d, BUTTON_POSITIVE)
        assertEquals(Location.Dir("smb://${smb.id}/Private"), act.pane.location)
        assertEquals("This folder is empty", error(act))

        ServerStore.remove(smb.id)                                        // removed while its folder is open
        Ui.menu(act, R.id.menu_refresh)
        assertTrue(error(act), error(act).contains("This server is no longer saved"))
        Ui.nav(act, R.id.nav_network)
        val ftp = ServerStore.all().first { it.type == "ftp" }
        Ui.find(act.pane.b.specialContent) { it is TextView && it.text == ftp.name }!!.let { it.parent.parent as View }.performLongClick(); Ui.idle()
        Ui.popup("Remove")
        Ui.press(Ui.dialogWith("Only the saved connection is removed. No files are deleted."), BUTTON_POSITIVE)
        // Only the 4999 computer is left, since the SMB one was removed from the store earlier.
        assertEquals(listOf(4999), ServerStore.all().map { it.port })
    }
}
