/*
 * Queries MediaStore for every file in a category, newest first, skipping any path with a
 * dot-prefixed segment, and caches each list per category, plus an album list built by grouping
 * the image list by folder. invalidate() empties both caches and bumps a generation counter.
 * files() and albums() read that counter before querying and store their result only if it is
 * unchanged, so a result that overlapped a change is returned but never cached. Caching also needs
 * all-files access; without it, every call queries again.
 */
package com.soldalia.simpleexplorer.core

import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.soldalia.simpleexplorer.App
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Listings of every photo/audio/video/document/APK on the device, cached
 *  until MediaStore reports a change. */
object MediaLibrary {
    private const val DATA = MediaStore.MediaColumns.DATA
    /**
     * Drops any path with a segment starting with '.', e.g. /sdcard/.thumbs/a.jpg or
     * /sdcard/DCIM/.b.jpg.
     */
    private const val NOT_HIDDEN = "$DATA NOT LIKE '%/.%'"

    private val cache = ConcurrentHashMap<Category, List<FileItem>>()
    @Volatile private var albumCache: List<FileItem>? = null
    private val generation = AtomicLong()

    fun invalidate() {
        generation.incrementAndGet()
        // The counter is bumped before clearing, so a query already in flight sees a changed
        // generation and does not write stale data back.
        cache.clear(); albumCache = null
    }

    /** Invalidates the caches whenever MediaStore changes. */
    fun watch(ctx: Context) {
        // Passing true also reports changes on descendant URIs, so a change to any media table
        // invalidates every category.
        ctx.contentResolver.registerContentObserver(MediaStore.AUTHORITY_URI, true,
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) = invalidate()
            })
    }

    /** Runs the MediaStore query. `sel` is the full selection (without the
     *  hidden-file clause, which is added here). */
    private fun query(uri: Uri, sel: String?, args: Array<String>?): List<FileItem> {
        val out = ArrayList<FileItem>()
        val projection = arrayOf(DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED)
        // Parentheses keep OR clauses inside the caller's selection: "a OR b" becomes "(a OR b)
        // AND NOT_HIDDEN", not "a OR (b AND NOT_HIDDEN)".
        val selection = sel?.let { "($it) AND $NOT_HIDDEN" } ?: NOT_HIDDEN
        App.instance.contentResolver.query(uri, projection, selection, args,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC")?.use { c ->
            out.ensureCapacity(c.count)
            while (c.moveToNext()) {
                val p = c.getString(0) ?: continue
                // DATE_MODIFIED is in seconds, so it is scaled to milliseconds.
                out.add(FileItem(p.substringAfterLast('/'), p, false, c.getLong(1),
                    c.getLong(2) * 1000))
            }
        }
        return out
    }

    private val filesUri: Uri get() = MediaStore.Files.getContentUri("external")

    /**
     * For [pdf, txt] this gives "_data LIKE ? OR _data LIKE ?" with args ["%.pdf", "%.txt"].
     */
    private fun extSelection(exts: Collection<String>): Pair<String, Array<String>> =
        exts.joinToString(" OR ") { "$DATA LIKE ?" } to exts.map { "%.$it" }.toTypedArray()

    /**
     * Images, audio and video use their own tables with no extra filter; documents and APKs come
     * from the generic files table filtered by extension.
     */
    private fun uriAndSelection(cat: Category) = when (cat) {
        Category.IMAGES -> Triple(MediaStore.Images.Media.getContentUri("external"), null, null)
        Category.MUSIC  -> Triple(MediaStore.Audio.Media.getContentUri("external"), null, null)
        Category.VIDEOS -> Triple(MediaStore.Video.Media.getContentUri("external"), null, null)
        Category.DOCUMENTS -> {
            val (sel, args) = extSelection(FileTypes.documentExtensions)
            Triple(filesUri, sel, args)
        }
        Category.APPS   -> Triple(filesUri, "$DATA LIKE ?", arrayOf("%.apk"))
    }

    /** Results are cached only when the app has all-files access. */
    private fun canRemember(): Boolean = Environment.isExternalStorageManager()

    /** All files in the category, newest first. */
    fun files(cat: Category): List<FileItem> {
        cache[cat]?.let { return it }
        val gen = generation.get()
        val (uri, sel, args) = uriAndSelection(cat)
        val r = query(uri, sel, args)
        // The list is returned even when it is not cached.
        if (generation.get() == gen && canRemember()) cache[cat] = r
        return r
    }

    /** Image buckets (folders) with a cover thumbnail. */
    fun albums(): List<FileItem> {
        albumCache?.let { return it }
        val gen = generation.get()
        val imgs = files(Category.IMAGES)
        // Insertion order is kept, so albums follow the newest-first image order, and items[0] of
        // each folder is its newest photo.
        val byDir = LinkedHashMap<String, MutableList<FileItem>>()
        for (it in imgs) {
            // A path with no '/' is grouped under "/".
            byDir.getOrPut(it.path.substringBeforeLast('/', "/")) { ArrayList() }.add(it)
        }
        val a = byDir.entries.map { (dir, items) ->
            FileItem(dir.substringAfterLast('/'), dir, true, 0, items[0].modified, false,
                "${items.size} ${if (items.size == 1) "photo" else "photos"}", items[0].path)
        }
        if (generation.get() == gen && canRemember()) albumCache = a
        return a
    }

    fun count(cat: Category): Int =
        try {
            // A cached list answers directly; otherwise only _ID is fetched and rows are counted,
            // with the same hidden-path clause as query(). A null cursor or any exception yields
            // 0.
            cache[cat]?.size ?: run {
                val (uri, sel, args) = uriAndSelection(cat)
                App.instance.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID),
                    sel?.let { "($it) AND $NOT_HIDDEN" } ?: NOT_HIDDEN, args, null)
                    ?.use { it.count } ?: 0
            }
        } catch (e: Exception) { 0 }

    /** MediaStore content:// URI for a file path (null if not indexed). */
    fun mediaUri(path: String, video: Boolean): Uri? {
        val u = if (video) MediaStore.Video.Media.getContentUri("external")
                else MediaStore.Images.Media.getContentUri("external")
        return try {
            // An exact DATA match gives the row's _ID, appended to the table URI; no row or an
            // exception yields null.
            App.instance.contentResolver.query(u, arrayOf(MediaStore.MediaColumns._ID), "$DATA = ?", arrayOf(path), null)
                ?.use { if (it.moveToFirst()) ContentUris.withAppendedId(u, it.getLong(0)) else null }
        } catch (e: Exception) { null }
    }
}
