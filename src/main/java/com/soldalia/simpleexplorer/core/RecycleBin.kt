package com.soldalia.simpleexplorer.core

import java.io.File
import java.io.IOException
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Our own Recycle Bin — safe, reversible deletion.
 *
 * "Deleting to the Recycle Bin" means MOVING the file into a hidden folder
 * on primary storage and remembering where it came from in an index file.
 * Restore renames it back (appending " (1)", " (2)", … on name clash), and
 * deleting forever removes the entry's bytes for real.
 *
 * The folder is dot-prefixed and its parent gets a .nomedia so media
 * scanners never index its contents.
 */
object RecycleBin {

    data class Entry(
        val id: String,
        val name: String,
        val originalPath: String,
        val deletedAt: Long,
        val isDir: Boolean,
        val size: Long,
    ) {
        /**
         * Bin files are named by the random id rather than the original name, so two deleted files
         * called "a.txt" never collide.
         */
        val file get() = File(dir, id)
    }

    val dir: File get() = File(Storage.primaryPath, ".SimpleExplorer/RecycleBin")
    private fun index() = File(dir, "index.json")

    /** Current contents. Empty if the bin doesn't exist yet. */
    @Synchronized
    fun entries(): List<Entry> {
        // No index yet means an empty bin; an unreadable or malformed index also reads as empty.
        if (!index().exists()) return emptyList()
        return try {
            val arr = JSONArray(index().readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Entry(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    originalPath = o.getString("orig"),
                    deletedAt = o.getLong("at"),
                    isDir = o.getBoolean("dir"),
                    size = o.optLong("size"),
                )
            }.filter { it.file.exists() }   // drop records whose file is gone
        } catch (e: Exception) { emptyList() }
    }

    private fun save(list: List<Entry>) {
        dir.mkdirs()
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject()
                .put("id", e.id).put("name", e.name).put("orig", e.originalPath)
                .put("at", e.deletedAt).put("dir", e.isDir).put("size", e.size))
        }
        // The whole index is rewritten on each change; every caller holds the object lock, so
        // writes don't interleave.
        index().writeText(arr.toString())
    }

    /** Whether the bin can take this file. Files already in the bin can't be re-trashed. */
    fun canTrash(path: String): Boolean =
        path.startsWith(Storage.primaryPath + "/") && !path.startsWith(dir.absolutePath)

    /** Move [f] into the bin. Throws IOException if the move can't happen. */
    @Synchronized
    fun trash(f: File) {
        dir.mkdirs()
        // The .nomedia goes in the parent folder, which covers the bin and anything else stored
        // beside it.
        File(dir.parentFile, ".nomedia").let { if (!it.exists()) it.createNewFile() }
        // Size is read before the move. Directories record 0 rather than a summed total.
        val e = Entry(UUID.randomUUID().toString(), f.name, f.absolutePath,
            System.currentTimeMillis(), f.isDirectory, if (f.isDirectory) 0L else f.length())
        // The file is moved before the index is written, so a failed move leaves no record.
        // canTrash keeps the source on the same storage as the bin.
        if (!f.renameTo(e.file)) throw IOException("Couldn't move \"${f.name}\" to the Recycle Bin")
        save(entries() + e)
    }

    /** Put an entry back where it came from. Returns the path it landed at. */
    @Synchronized
    fun restore(e: Entry): String {
        var dest = File(e.originalPath)
        dest.parentFile?.mkdirs()
        if (dest.exists()) {
            // Name taken — append " (1)", " (2)", … before the extension.
            var n = 1
            do {
                // The suffix is built from the original parent and name each time, so it never
                // stacks into "a (1) (2)".
                dest = File(File(e.originalPath).parent,
                    (if (e.isDir) e.name else FileTypes.nameWithoutExt(e.name)) + " ($n)" +
                        (FileTypes.ext(e.name).takeIf { it.isNotEmpty() && !e.isDir }?.let { ".$it" } ?: ""))
                n++
            } while (dest.exists())
        }
        // The record is removed only after the file is back, so a failed restore keeps the entry
        // listable.
        if (!e.file.renameTo(dest)) throw IOException("Couldn't restore \"${e.name}\"")
        save(entries().filter { it.id != e.id })
        return dest.absolutePath
    }

    /** Delete one entry's bytes permanently. */
    @Synchronized
    fun deleteForever(e: Entry) {
        e.file.deleteRecursively()
        save(entries().filter { it.id != e.id })
    }

    /** Project an entry as a FileItem for the browse list. */
    fun toItem(e: Entry) = FileItem(
        e.name,
        e.file.absolutePath,
        e.isDir,
        e.size,
        e.deletedAt,
        false,
        "Deleted ${Format.date(e.deletedAt)}  ·  from ${File(e.originalPath).parent?.removePrefix(Storage.primaryPath) ?: ""}",
    )

    /**
     * Matches by the bin path, which is the path toItem exposes.
     */
    fun entryFor(item: FileItem): Entry? = entries().firstOrNull { it.file.absolutePath == item.path }
}
