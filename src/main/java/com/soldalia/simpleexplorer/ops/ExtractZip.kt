/*
 * Extracts a zip archive into destDir or into a new folder inside it, tracking progress in a
 * FileOps context tied to the receiver. A UTF-8 pass that throws is retried with IBM437, and the
 * touched paths are then media-scanned.
 */
package com.soldalia.simpleexplorer.ops

import androidx.appcompat.app.AppCompatActivity
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.FileTypes
import com.soldalia.simpleexplorer.core.MediaScan
import com.soldalia.simpleexplorer.vfs.VfsRegistry
import java.nio.charset.Charset

suspend fun OpProgress.extractZip(
    act: AppCompatActivity,
    zip: FileItem,
    destDir: String,
    intoFolder: Boolean
) {
    val ctx = FileOps.Ctx(act, this)
    ctx.total = zip.size
    val vfs = VfsRegistry.of(destDir)
    val dest = if (intoFolder) {
        // The new folder takes the zip's name without its extension, passed through uniqueName
        // against destDir.
        val name = FileOps.uniqueName(vfs, destDir, FileTypes.nameWithoutExt(zip.name), true)
        vfs.mkdir(destDir, name)
    } else destDir
    try {
        FileOps.extract(zip, dest, ctx, Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        // Extraction with UTF-8 failed.
        // Reset the progress bar and retry with the IBM437 codepage.
        ctx.done = 0
        FileOps.extract(zip, dest, ctx, Charset.forName("IBM437"))
    }
    // If nothing was recorded as touched, the destination itself is scanned.
    MediaScan.scan(ctx.touched.ifEmpty { listOf(dest) })
}
