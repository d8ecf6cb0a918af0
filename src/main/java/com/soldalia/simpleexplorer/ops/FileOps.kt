/*
 * Runs copy, move, delete, zip, unzip and local-staging operations over local and virtual file
 * systems, each launched through run so it executes in the activity's lifecycle scope behind a
 * cancellable progress dialog. Copy, zip and unzip work share one Ctx per operation, which carries
 * the byte counters shown as progress, the "apply to all" conflict choice and the destination
 * paths written so far. Callers set ctx.total before any bytes move, and copyStream and extract
 * then add to done or report archive bytes read. Name clashes go through askConflict, which
 * suspends on a dialog unless an earlier answer was marked for all.
 */
package com.soldalia.simpleexplorer.ops

import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.FileTypes
import com.soldalia.simpleexplorer.core.Paths
import com.soldalia.simpleexplorer.core.Prefs
import com.soldalia.simpleexplorer.core.RecycleBin
import com.soldalia.simpleexplorer.ui.Dialogs
import com.soldalia.simpleexplorer.vfs.Vfs
import com.soldalia.simpleexplorer.vfs.VfsRegistry
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.BufferedInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.HashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object FileOps {

    // ───── shared machinery ─────

    class Ctx(val act: AppCompatActivity, val p: OpProgress) {
        /**
         * Conflict choice remembered when the user ticks "Do this for all conflicts"; while null,
         * every clash opens a dialog.
         */
        var applyAll: Conflict? = null
        /**
         * Bytes processed so far and the expected total, both passed to the progress display;
         * total is set before copying starts so the ratio has a denominator.
         */
        var done = 0L
        var total = 0L
        /**
         * Extraction consults this list to replace its own earlier output without asking, and
         * unzip checks it to decide whether a charset retry is still possible.
         */
        val touched = mutableListOf<String>()     // dest paths already created this op
    }

    /**
     * Reports how many bytes pass through the wrapped stream, so progress can follow compressed
     * input consumed by a ZipInputStream.
     */
    private class Counting(input: InputStream, val onRead: (Int) -> Unit) : FilterInputStream(input) {
        override fun read(): Int {
            val read = super.read()
            if (read >= 0) onRead(1)
            return read
        }

        /**
         * Only positive counts are reported, so end of stream (-1) and zero-length reads add
         * nothing.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val read = super.read(b, off, len)
            if (read > 0) onRead(read)
            return read
        }
    }

    /** Runs [block] in the activity's lifecycle scope behind a progress dialog that can cancel it. */
    fun run(
        act: AppCompatActivity, title: String, onDone: () -> Unit,
        block: suspend (OpProgress) -> Unit,
    ) {
        // The job variable exists before the dialog so its cancel callback can reach the job
        // assigned on the next line.
        var job: Job? = null
        val progress = OpProgress(act, title) { job?.cancel() }
        job = act.lifecycleScope.launch { runBlock(act, progress, onDone, block) }
    }

    /**
     * Total byte size of an item: a file's own size, or the sum over everything inside a folder.
     */
    internal suspend fun sizeOf(item: FileItem): Long {
        if (!item.isDir) return item.size
        if (item.isLocal) {
            // Local folders are walked directly; only regular files add their length, so empty
            // folders count as 0.
            return File(item.path).walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }
        // Remote folders recurse through the VFS listing, one level per call.
        val vfs = VfsRegistry.of(item.path)
        var n = 0L
        for (c in vfs.list(item.path)) n += sizeOf(c)
        return n
    }

    internal suspend fun copyStream(
        input: InputStream, out: OutputStream, name: String, ctx: Ctx,
    ) {
        val buf = ByteArray(128 * 1024)
        while (true) {
            // Checks for cancellation before each 128 KiB chunk, so cancelling from the dialog
            // stops the copy within one chunk.
            currentCoroutineContext().ensureActive()
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            ctx.done += n
            ctx.p.update(name, ctx.done, ctx.total)
        }
    }

    /**
     * Returns name unchanged when free, else adds " (i)" before the extension with the smallest
     * free i; comparison ignores case, so "Report.PDF" clashes with "report.pdf".
     */
    suspend fun uniqueName(vfs: Vfs, dir: String, name: String, isDir: Boolean): String {
        val existing = vfs.list(dir).map { it.name.lowercase() }.toSet()
        if (name.lowercase() !in existing) return name
        // If "report.pdf" and "report (1).pdf" both exist and the stem comes out as "report", ext
        // becomes ".pdf" and the loop stops at i = 2, giving "report (2).pdf".
        val stem = if (isDir) name else FileTypes.nameWithoutExt(name)
        // Folders, and names where no extension was stripped, get no suffix after the counter.
        val ext = if (isDir || stem == name) "" else ".${name.substringAfterLast('.')}"
        var i = 1
        while ("$stem ($i)$ext".lowercase() in existing) i++
        return "$stem ($i)$ext"
    }

    /**
     * Shows the conflict dialog on the main thread and suspends until a button is pressed; the
     * dialog cannot be dismissed otherwise.
     */
    private suspend fun askConflict(ctx: Ctx, name: String, isDir: Boolean): Conflict =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val all = CheckBox(ctx.act).apply { text = "Do this for all conflicts" }
                val row = LinearLayout(ctx.act).apply {
                    setPadding(56, 8, 56, 0)
                    addView(all)
                }
                fun pick(choice: Conflict) {
                    // Storing the choice here lets copyEntry and extract skip the dialog for every
                    // later clash in the same Ctx.
                    if (all.isChecked) ctx.applyAll = choice
                    if (cont.isActive) cont.resume(choice)
                }
                val dialog = MaterialAlertDialogBuilder(ctx.act)
                    .setTitle("\"$name\" already exists")
                    .setView(row)
                    .setCancelable(false)
                    .setNegativeButton("Skip") { _, _ -> pick(Conflict.SKIP) }
                    .setNeutralButton("Keep both") { _, _ -> pick(Conflict.KEEP_BOTH) }
                    .setPositiveButton(if (isDir) "Merge" else "Replace") { _, _ -> pick(Conflict.REPLACE) }
                    .show()
                // Cancelling the operation while the question is open closes the dialog instead of
                // leaving it on screen.
                cont.invokeOnCancellation { dialog.dismiss() }
            }
        }

    // ───── copy / move (paste) ─────

    fun paste(
        act: AppCompatActivity, items: List<FileItem>, move: Boolean,
        destDir: String, onDone: () -> Unit,
    ) {
        run(act, if (move) "Moving" else "Copying", onDone) { p ->
            val ctx = Ctx(act, p)
            // Moving an item into the folder it already sits in is dropped from the work list.
            val work = items.filterNot { move && Paths.parent(it.path) == destDir } // no-op
            // Every size is summed before the first byte is copied so progress runs against the
            // full total.
            ctx.total = work.sumOf { sizeOf(it) }
            for (item in work) {
                val copied = copyEntry(item, destDir, ctx)
                // a move removes the source only once everything in it was copied
                if (move && copied) VfsRegistry.of(item.path).delete(item.path)
            }
        }
    }

    /** Returns false if skipped. */
    internal suspend fun copyEntry(item: FileItem, destDir: String, ctx: Ctx): Boolean {
        val src = VfsRegistry.of(item.path)
        val dst = VfsRegistry.of(destDir)
        var name = item.name
        val existing = dst.stat(Paths.child(destDir, name))
        // A clash is resolved before any writing: the same path, a remembered choice, or the
        // user's answer.
        if (existing != null) {
            // pasting onto itself always makes a second copy
            val choice = if (existing.path == item.path) Conflict.KEEP_BOTH
                         else ctx.applyAll ?: askConflict(ctx, name, item.isDir && existing.isDir)
            when (choice) {
                // A skipped item still adds its size to done, so the progress bar can still reach
                // the total.
                Conflict.SKIP -> { ctx.done += sizeOf(item); return false }
                // Keep both writes under a fresh name from uniqueName, for example "a (1).txt".
                Conflict.KEEP_BOTH -> name = uniqueName(dst, destDir, name, item.isDir)
                // Replace deletes the existing entry unless both sides are folders, in which case
                // the copy merges into it; a file replacing a folder, or the reverse, deletes it.
                Conflict.REPLACE -> if (!(item.isDir && existing.isDir)) dst.delete(existing.path)
                // merging into an existing folder never deletes anything
            }
        }
        val target = Paths.child(destDir, name)
        if (!item.isDir) {
            ctx.p.update(item.name, ctx.done, ctx.total, true)
            try {
                // Both streams are closed by use before the catch block runs its cleanup.
                src.openInput(item.path).use { inp ->
                    dst.openOutput(target).use { out -> copyStream(inp, out, item.name, ctx) }
                }
            } catch (e: Throwable) {
                // don't leave a partial file behind on error/cancel;
                // uninterruptible so a cancel can't abandon the cleanup itself
                withContext(NonCancellable) { runCatching { dst.delete(target) } }
                throw e
            }
            // Modification time and the touched list are kept only for local destinations, where a
            // java.io.File can reach the target.
            if (dst.isLocal) {
                if (item.modified > 0) File(target).setLastModified(item.modified)
                ctx.touched.add(target)
            }
            return true
        } else {
            // folder: create (or reuse on merge) then copy children one by one
            if (dst.stat(target) == null) dst.mkdir(destDir, name)
            var ok = true
            // All children are attempted even after one is skipped; any skip makes the folder
            // report false, so a move keeps its source.
            for (child in src.list(item.path)) if (!copyEntry(child, target, ctx)) ok = false
            return ok
        }
    }

    // ───── delete ─────

    fun delete(act: AppCompatActivity, items: List<FileItem>, onDone: () -> Unit) {
        // The Recycle Bin is offered only when the preference is on and every selected item can be
        // trashed; otherwise deletion is permanent.
        val allTrashable = Prefs.useRecycleBin && items.all { RecycleBin.canTrash(it.path) }
        // One item shows its quoted name, several show a count such as "3 items".
        val label = if (items.size == 1) "\"${items[0].name}\"" else "${items.size} items"
        val cb = CheckBox(act).apply { text = "Delete permanently (skip Recycle Bin)" }
        val row = LinearLayout(act).apply {
            setPadding(56, 8, 56, 0)
            addView(cb)
        }
        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle("Delete $label?")
            .setMessage(if (allTrashable) "You can get them back from the Recycle Bin."
                        else "This can't be undone.")
        // The permanent-delete checkbox appears only when trashing is possible.
        if (allTrashable) dlg.setView(row)
        dlg.setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                val permanent = !allTrashable || cb.isChecked
                // The work is started from the Delete button, so Cancel never reaches it.
                run(act, "Deleting", onDone) { p -> p.deleteItems(items, trash = !permanent) }
            }
            .show()
    }

    // ───── zip / unzip ─────

    fun zip(
        act: AppCompatActivity, items: List<FileItem>, destDir: String, onDone: () -> Unit,
    ) {
        // One item suggests its name without extension; several suggest the destination folder's
        // name, falling back to "Archive" when that is empty.
        val suggested = when {
            items.size == 1 -> FileTypes.nameWithoutExt(items[0].name)
            else -> Paths.name(destDir).ifEmpty { "Archive" }
        } + ".zip"
        Dialogs.input(act, "Compress to ZIP", "File name", suggested, true) { name ->
            val fileName = if (name.endsWith(".zip", true)) name else "$name.zip"
            // ".zip" is appended unless the name already ends with it in any case, so "Backup.ZIP"
            // stays as typed.
            run(act, "Compressing", onDone) { p -> zipItems(act, items, destDir, fileName, p) }
        }
    }

    internal suspend fun addToZip(zos: ZipOutputStream, item: FileItem, prefix: String, ctx: Ctx) {
        currentCoroutineContext().ensureActive()
        val vfs = VfsRegistry.of(item.path)
        // Prefix carries the parent path: folder "a" holding "b.txt" gives entries "a/" and
        // "a/b.txt".
        val entryName = prefix + item.name
        if (!item.isDir) {
            // Timestamps are set only when known, i.e. greater than 0.
            val e = ZipEntry(entryName).apply { if (item.modified > 0) time = item.modified }
            zos.putNextEntry(e)
            vfs.openInput(item.path).use { copyStream(it, zos, item.name, ctx) }
            zos.closeEntry()
        } else {
            // A folder becomes a name ending in "/", which zip readers treat as a directory entry,
            // so empty folders survive.
            zos.putNextEntry(ZipEntry("$entryName/").apply { if (item.modified > 0) time = item.modified })
            zos.closeEntry()
            for (child in vfs.list(item.path)) addToZip(zos, child, "$entryName/", ctx)
        }
    }

    fun unzip(
        act: AppCompatActivity, zip: FileItem, destDir: String,
        intoFolder: Boolean, onDone: () -> Unit,
    ) {
        run(act, "Extracting", onDone) { p ->
            val ctx = Ctx(act, p)
            // Progress here counts compressed bytes read from the archive, so the total is the
            // archive's own size.
            ctx.total = zip.size
            val folderName = FileTypes.nameWithoutExt(zip.name)
            val base = if (intoFolder) Paths.child(destDir, folderName) else destDir
            // The target folder, named after the archive without its extension, is created only
            // when it doesn't exist yet.
            if (intoFolder && VfsRegistry.of(base).stat(base) == null) {
                VfsRegistry.of(destDir).mkdir(destDir, folderName)
            }
            try {
                // ZipInputStream throws IllegalArgumentException when an entry name isn't valid in
                // the given charset.
                extract(zip, base, ctx, Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                // non-UTF-8 names (old zippers) – redo with CP437, but only if nothing was written yet
                if (ctx.touched.isNotEmpty()) throw e
                // The retry starts over from the first entry, so it runs only when the first pass
                // wrote no file.
                extract(zip, base, ctx, Charset.forName("IBM437"))
            }
        }
    }

    internal suspend fun extract(item: FileItem, base: String, ctx: Ctx, charset: Charset) {
        val baseVfs = VfsRegistry.of(base)
        val createdDirs = HashSet<String>()
        // Creates or checks each path segment under base and returns the deepest folder;
        // createdDirs stops repeated stat calls for folders already handled in this extraction.
        suspend fun ensureDirs(parts: List<String>): String {
            var cur = base
            for (part in parts) {
                val next = Paths.child(cur, part)
                if (next !in createdDirs) {
                    val existing = baseVfs.stat(next)
                    // A file standing where a folder is needed aborts the extraction with an
                    // IOException.
                    if (existing == null) baseVfs.mkdir(cur, part)
                    else if (!existing.isDir) throw IOException("\"$part\" exists and isn't a folder")
                    createdDirs.add(next)
                }
                cur = next
            }
            return cur
        }

        // progress counts the archive's raw bytes as the unzipper pulls them in
        var inflated = 0L
        // Wraps the raw archive stream so inflated follows the compressed bytes consumed.
        val counted = Counting(VfsRegistry.of(item.path).openInput(item.path)) { inflated += it }
        ZipInputStream(BufferedInputStream(counted), charset).use { z ->
            val buf = ByteArray(128 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val entry = z.nextEntry ?: break
                // Backslashes are treated as separators and empty or "." segments dropped, so
                // "./docs//a.txt" becomes ["docs", "a.txt"].
                val parts = entry.name.replace('\\', '/').split('/')
                    .filter { it.isNotEmpty() && it != "." }
                // entries escaping the target folder are skipped
                if (parts.isEmpty() || ".." in parts) continue
                // Directory entries only create folders; files inside them create any missing
                // parents themselves.
                if (entry.isDirectory) {
                    ensureDirs(parts)
                    continue
                }
                // Parents are created before the file, even for archives that list no directory
                // entries.
                val parentDir = ensureDirs(parts.dropLast(1))
                val name = parts.last()
                var outName = name
                val existing = baseVfs.stat(Paths.child(parentDir, name))
                if (existing != null) {
                    // A path already written in this extraction, such as a duplicate entry name,
                    // is overwritten without asking.
                    val choice = if (existing.path in ctx.touched) Conflict.REPLACE
                                 else ctx.applyAll ?: askConflict(ctx, name, false)
                    when (choice) {
                        // On skip the entry's data is left unread; the next nextEntry call moves
                        // past it.
                        Conflict.SKIP -> continue
                        Conflict.KEEP_BOTH -> outName = uniqueName(baseVfs, parentDir, name, false)
                        Conflict.REPLACE -> baseVfs.delete(existing.path)
                    }
                }
                val outPath = Paths.child(parentDir, outName)
                try {
                    baseVfs.openOutput(outPath).use { out ->
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val n = z.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // Progress reports archive bytes consumed against the archive size,
                            // not the bytes written out.
                            ctx.p.update(outName, inflated, ctx.total)
                        }
                    }
                } catch (e: Throwable) {
                    // as with copy, no partial file is left behind on error/cancel
                    withContext(NonCancellable) { deleteTarget(baseVfs, outPath) }
                    throw e
                }
                // The stored entry time is applied only on local targets and only when positive.
                if (baseVfs.isLocal && entry.time > 0) File(outPath).setLastModified(entry.time)
                // Recorded so later duplicates replace this file and so unzip knows output exists
                // before any charset retry.
                ctx.touched.add(outPath)
            }
        }
    }

    // ───── local staging for viewers/players ─────

    fun localCopies(act: AppCompatActivity, items: List<FileItem>, then: (List<File>) -> Unit) {
        // local files are used in place; only remote ones get copied (background) to cache
        val files = items.filter { !it.isDir }
        // When every non-folder item is local, including an empty selection, then runs at once
        // with the original files and nothing is copied.
        if (files.all { it.isLocal }) {
            then(files.map { File(it.path) })
            return
        }
        val out = mutableListOf<File>()
        // Passed to copyRemoteFiles together with out; then runs only if fine.element is true when
        // the operation finishes.
        val fine = Ref.BooleanRef()
        run(act, "Downloading", onDone = { if (fine.element) then(out) }) { p ->
            copyRemoteFiles(act, files, out, fine, p)
        }
    }
}
