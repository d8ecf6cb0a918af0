package com.soldalia.simpleexplorer.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: it indexes
 * every file under the phone's shared storage into an SQLite table with the MediaStore columns
 * the app reads, and answers queries on the files, images, audio and video tables with the
 * selection, arguments and order it is given. Thumbnails are the image files themselves.
 */
class MediaStoreProvider : ContentProvider() {
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _size INTEGER, " +
                "date_modified INTEGER, media_type INTEGER)")
        }
    }

    override fun onCreate() = true

    /** Brings the index up to date with the storage, as the media scanner would. */
    @Synchronized
    private fun scan() {
        val found = Device.storage.walkTopDown().filter { it.isFile }.associateBy { it.absolutePath }
        db.query("files", arrayOf("_data"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) if (c.getString(0) !in found) db.delete("files", "_data = ?", arrayOf(c.getString(0)))
        }
        for ((path, f) in found) {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()).orEmpty()
            val type = when {
                mime.startsWith("image/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                mime.startsWith("audio/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                mime.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
            }
            val row = ContentValues().apply {
                put("_data", path); put("_size", f.length()); put("date_modified", f.lastModified() / 1000)
                put("media_type", type)
            }
            if (db.update("files", row, "_data = ?", arrayOf(path)) == 0) db.insert("files", null, row)
        }
    }

    /** content://media/external/{file | images/media | audio/media | video/media}[/id] */
    private fun typeOf(uri: Uri): Int? = when (uri.pathSegments.getOrNull(1)) {
        "images" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        "audio" -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
        "video" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        else -> null
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        scan()
        val where = listOfNotNull(typeOf(uri)?.let { "media_type = $it" }, selection?.let { "($it)" })
        return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null }, selectionArgs,
            null, null, sortOrder).apply { count }   // read now, while no other scan runs
    }

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?): AssetFileDescriptor {
        val path = db.query("files", arrayOf("_data"), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: throw FileNotFoundException(uri.toString())
        return AssetFileDescriptor(ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY), 0,
            AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
