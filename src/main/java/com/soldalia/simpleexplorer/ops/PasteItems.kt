/*
 * Checks the batch, drops moves that would not change anything, and sums the remaining sizes into
 * a shared FileOps.Ctx. Each item is then either renamed locally or passed to FileOps.copyEntry.
 * The Ctx gathers progress and touched paths, which MediaScan receives only if the loop finishes
 * without throwing.
 */
package com.soldalia.simpleexplorer.ops

import androidx.appcompat.app.AppCompatActivity
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.MediaScan
import com.soldalia.simpleexplorer.core.Paths
import com.soldalia.simpleexplorer.vfs.VfsRegistry
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Copies or moves [items] into [destDir]. Local moves are done by renaming
 * where possible; everything else is copied and, when moving, the source is
 * deleted afterwards.
 */
internal suspend fun pasteItems(
    act: AppCompatActivity, items: List<FileItem>, destDir: String,
    move: Boolean, progress: OpProgress,
) {
    val ctx = FileOps.Ctx(act, progress)
    progress.update("Getting ready…", 0L, 0L, true)
    items.forEach {
        // The trailing slash keeps sibling names from matching, so /a/b into /a/bc is allowed
        // while /a/b into /a/b/c is refused.
        if (it.isDir && (destDir == it.path || destDir.startsWith("${it.path}/")))
            throw IOException("Can't put the folder \"${it.name}\" inside itself")
    }
    val dstVfs = VfsRegistry.of(destDir)
    // A move into the folder the item already sits in is skipped, but a copy into that same folder
    // is still done.
    val work = items.filterNot { move && Paths.parent(it.path) == destDir } // no-op
    ctx.total = work.sumOf { FileOps.sizeOf(it) }
    for (item in work) {
        coroutineContext.ensureActive()
        val srcVfs = VfsRegistry.of(item.path)
        // A rename is tried only when both sides are local and the target name is free, and a
        // failed rename falls back to copyEntry.
        val fastMove = move && srcVfs.isLocal && dstVfs.isLocal &&
            !File(destDir, item.name).exists() &&
            File(item.path).renameTo(File(destDir, item.name))
        if (fastMove) {
            ctx.touched.add(item.path); ctx.touched.add(File(destDir, item.name).absolutePath)
            ctx.done += if (item.isDir) 0L else item.size
            continue
        }
        val copied = FileOps.copyEntry(item, destDir, ctx)
        // The source is deleted only when copyEntry reports success.
        if (move && copied) { srcVfs.delete(item.path); ctx.touched.add(item.path) }
    }
    // Renames record both their old and new paths, and moves record their deleted sources, so the
    // scan sees both removals and additions.
    MediaScan.scan(ctx.touched)
}
