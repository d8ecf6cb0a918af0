package com.soldalia.simpleexplorer.ops

import androidx.appcompat.app.AppCompatActivity
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.MediaScan
import com.soldalia.simpleexplorer.core.Paths
import com.soldalia.simpleexplorer.vfs.VfsRegistry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Create a zip in `destDir`, under a unique name based on `name`, containing `items`. */
internal suspend fun zipItems(
    act: AppCompatActivity,
    items: List<FileItem>,
    destDir: String,
    name: String,
    progress: OpProgress,
) {
    val ctx = FileOps.Ctx(act, progress)
    // Summed before any writing so progress can be shown as a fraction of the whole job.
    ctx.total = items.sumOf { FileOps.sizeOf(it) }
    val target = VfsRegistry.of(destDir)
    // A unique name keeps an existing file in destDir from being overwritten.
    val uniq = FileOps.uniqueName(target, destDir, name, false)
    val zipPath = Paths.child(destDir, uniq)
    try {
        ZipOutputStream(target.openOutput(zipPath).buffered()).use { zip ->
            for (it in items) {
                FileOps.addToZip(zip, it, "", ctx)
            }
        }
    } catch (t: Throwable) {
        // Remove the partial archive even if the operation was cancelled.
        withContext(NonCancellable) { deleteTarget(target, zipPath) }
        // Rethrown so callers still see the failure or cancellation.
        throw t
    }
    // Reached only after the stream is closed and the archive written completely.
    MediaScan.scan(listOf(zipPath))
}
