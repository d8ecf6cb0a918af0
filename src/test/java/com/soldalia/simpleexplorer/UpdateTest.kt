/*
 * Exercises the app's update flow against an UpdateServer built over a temporary folder. Each test
 * first has publish write a version.json and an APK into that folder, then starts the app through
 * Ui and reads what it shows: dialogs, their texts and the intents it starts. Publishing code 7 is
 * expected to give "No update", and code 8 an offer for 1.7. The install permission is switched on
 * Robolectric's package manager, and returning to the app is played through Ui.controller.
 */
package com.soldalia.simpleexplorer

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.provider.Settings
import com.soldalia.simpleexplorer.stubs.UpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import kotlin.random.Random

/** Look for updates at start and by hand, offer, download with progress / cancel, install. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A fresh folder for each test, removed afterwards, so one test's release files never reach
     * another.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Null before publish runs, and again after theSameVersionOrNoServerMeansNoOffer closes it by
     * hand, so stop has nothing to close then.
     */
    private var server: UpdateServer? = null
    @After fun stop() { server?.close() }

    /**
     * Random(1) is seeded, so the APK bytes are the same on every run. They are returned so a test
     * can compare them with what the install intent points to.
     */
    private fun publish(code: Int, apkBytes: Int = 300_000, pauseMs: Long = 0): ByteArray {
        val apk = Random(1).nextBytes(apkBytes)
        tmp.root.resolve("SimpleExplorer-1.7.apk").writeBytes(apk)
        tmp.root.resolve("version.json").writeText(
            """{"versionCode": $code, "versionName": "1.7", "notes": "Faster copies", "apk": "SimpleExplorer-1.7.apk"}""")
        // Assigned before returning so that @After closes it even when the test fails later.
        server = UpdateServer(tmp.root, pauseMs = pauseMs)
        return apk
    }

    /**
     * In the About dialog, the neutral button is the one labelled "Check for updates".
     */
    private fun checkByHand(act: com.soldalia.simpleexplorer.ui.MainActivity) {
        Ui.nav(act, R.id.nav_about); Ui.press(Ui.dialogWith("Check for updates"), BUTTON_NEUTRAL)
    }

    /**
     * Installs are not allowed at first, so Update now must lead to the unknown-sources settings.
     * Only after the grant and a pause and resume does the install intent for the downloaded APK
     * appear.
     */
    @Test fun aNewerReleaseIsOfferedDownloadedAndInstalledOnceInstallsAreAllowed() {
        val apk = publish(8)
        val act = Ui.start()
        val offer = Ui.dialogWith("A new version of Simple Explorer (1.7) is ready.")
        assertTrue(Ui.texts(offer.window!!.decorView).any { "Faster copies" in it })
        Ui.press(offer, BUTTON_POSITIVE)                                   // Update now
        // The download runs in the background, so the test waits until some activity start has
        // been recorded.
        Ui.idle { shadowOf(act).peekNextStartedActivity() != null }
        // nextStartedActivity takes the recorded intent off the queue, so the call after the
        // resume sees the next one.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).nextStartedActivity.action)
        shadowOf(act.packageManager).setCanRequestPackageInstalls(true)    // "Allow from this source"
        // Pausing and resuming plays the return from the settings screen, where the app has to
        // check the permission again.
        Ui.controller.pause().resume(); Ui.idle()
        val install = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // A byte-for-byte match with what publish wrote means the file reached through the content
        // URI is the whole download.
        assertTrue(apk.contentEquals(act.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }))
    }

    @Test fun itLooksAgainOnResumeOnceSixHoursHavePassed() {
        publish(8)
        val act = Ui.start()
        val first = Ui.dialogWith("Update available").apply { dismiss() }
        Ui.controller.pause().resume(); Ui.idle()
        // The latest dialog is still the dismissed one, so resuming within six hours made no new
        // check.
        assertEquals(first, ShadowDialog.getLatestDialog())                 // too soon: no new look
        // Set by reflection, seven hours back, which is past the six-hour mark; renaming the field
        // in MainActivity breaks this line.
        ReflectionHelpers.setField(act, "lastUpdateCheck", System.currentTimeMillis() - 7 * 60 * 60_000L)
        Ui.controller.pause().resume()
        // Only a different dialog that is showing counts, since the old one stays the latest until
        // a new check offers again.
        assertTrue(Ui.idle { ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing })
    }

    @Test fun theSameVersionOrNoServerMeansNoOffer() {
        publish(7)
        val act = Ui.start()
        assertNull(ShadowDialog.getLatestDialog())
        checkByHand(act)
        Ui.dialogWith("No update").dismiss()
        // Nulled so that @After does not close it a second time. With no server at all, the check
        // must still end in "No update" rather than an error.
        server!!.close(); server = null
        checkByHand(act)
        Ui.dialogWith("No update")
    }

    @Test fun cancellingTheDownloadShowsNoError() {
        publish(8, apkBytes = 3_000_000, pauseMs = 20)
        // Granted before start, so Update now goes straight to the download with no settings
        // detour.
        shadowOf(Ui.app.packageManager).setCanRequestPackageInstalls(true)
        val act = Ui.start()
        Ui.press(Ui.dialogWith("Update now"), BUTTON_POSITIVE)
        val progress = Ui.dialogWith("Downloading update")
        // Waiting for a text containing " of " shows that progress has been reported, so the
        // download is under way before Cancel is pressed.
        assertTrue(Ui.idle { Ui.texts(progress.window!!.decorView).any { " of " in it } })
        Ui.press(progress, BUTTON_NEGATIVE)
        Ui.idle { !progress.isShowing }
        // The sleep gives the background download time to react to the cancel, and the idle then
        // runs whatever it posted to the main looper.
        Thread.sleep(300); Ui.idle()
        assertFalse(progress.isShowing)
        assertEquals(progress, ShadowDialog.getLatestDialog())             // no error dialog after it
        assertNull(shadowOf(act).nextStartedActivity)
    }
}
