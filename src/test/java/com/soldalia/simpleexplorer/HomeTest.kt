/*
 * Checks the home screen right after start: its fixed labels, and a storage line containing " free
 * of " that may appear only after waiting. It also checks the all-files-access panel, hidden by
 * default and shown when start gets allFiles = false.
 */
package com.soldalia.simpleexplorer

import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test fun startsAtHomeWithStorageAndTheEightLibraryTiles() {
        val act = Ui.start()
        val texts = Ui.texts(act.b.root)
        assertTrue(texts.toString(), texts.containsAll(listOf("Home", "Storage", "Internal storage", "Library",
            "Images", "Music", "Videos", "Documents", "Apps", "Downloads", "Network", "Recycle Bin")))
        assertTrue(Ui.idle { Ui.texts(act.b.root).any { " free of " in it } })
        assertEquals(View.GONE, act.b.permissionPanel.visibility)
    }

    /**
     * The grant button must start the system settings action for all-files access, with a package:
     * URI holding this app's package so that screen opens for it.
     */
    @Test fun withoutAllFilesAccessThePanelsButtonOpensTheSettingsScreen() {
        val act = Ui.start(allFiles = false)
        assertEquals(View.VISIBLE, act.b.permissionPanel.visibility)
        act.b.grantButton.performClick()
        val next = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, next.action)
        assertEquals("package:com.soldalia.simpleexplorer", next.dataString)
    }
}
