/*
 * Creates a folder or file through the VFS for dir and media-scans the new path; failures show an
 * error dialog.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.MediaScan
import com.soldalia.simpleexplorer.vfs.VfsRegistry

/** Creates a folder (or file) in [dir], then rescans and reloads. */
internal class PaneNewItemAction(
    private val dir: String,
    private val folder: Boolean,
    private val name: String,
    private val pane: Pane,
) {
    suspend fun run() {
        try {
            val vfs = VfsRegistry.of(dir)
            val created = if (folder) vfs.mkdir(dir, name) else vfs.createFile(dir, name)
            MediaScan.scan(listOf(created))
        } catch (e: Exception) {
            Dialogs.error(pane.act, e)
        }
        // Reload runs even after a failure, so the listing matches what actually exists.
        pane.reload()
    }
}
