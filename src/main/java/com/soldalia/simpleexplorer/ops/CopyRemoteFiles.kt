/*
 * Turns a list of items into local File objects by copying each non-local entry through its VFS
 * into a "remote" folder under the app cache, while local paths are added as they are. Results go
 * into the caller's list in input order. The ok flag is set only after every item has been
 * handled, so an exception leaves it unchanged.
 */
package com.soldalia.simpleexplorer.ops

import androidx.appcompat.app.AppCompatActivity
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.vfs.LocalVfs
import com.soldalia.simpleexplorer.vfs.VfsRegistry
import java.io.File
import kotlin.jvm.internal.Ref

/** Copy non-local files into the local cache; local files are used in place. */
internal suspend fun copyRemoteFiles(
    act: AppCompatActivity, files: List<FileItem>,
    result: MutableList<File>, ok: Ref.BooleanRef, progress: OpProgress,
) {
    val ctx = FileOps.Ctx(act, progress)
    // Local items count as 0, so the progress total covers only the bytes that are actually
    // copied.
    ctx.total = files.sumOf { if (it.isLocal) 0L else it.size }
    val cacheDir = File(act.cacheDir, "remote").apply { mkdirs() }
    for (f in files) {
        if (f.isLocal) { result.add(File(f.path)); continue }
        // Characters not allowed in file names become underscores, so "a:b?.txt" becomes
        // "a_b_.txt", and two remote items whose names clean to the same text map to one cache
        // path.
        val dst = File(cacheDir, f.name.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
        VfsRegistry.of(f.path).openInput(f.path).use { input ->
            LocalVfs.openOutput(dst.absolutePath).use { output ->
                FileOps.copyStream(input, output, f.name, ctx)
            }
        }
        result.add(dst)
    }
    ok.element = true
}
