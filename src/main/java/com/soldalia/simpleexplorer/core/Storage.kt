package com.soldalia.simpleexplorer.core

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager

import com.soldalia.simpleexplorer.App

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Everything we know about where files live on this device.
 */
object Storage {

    data class Volume(
        val path: String,             // a readable mount path, OR a
                                      // "usb://<uuid>" sentinel for a volume
                                      // that can't be read directly
        val label: String,
        val primary: Boolean,
        val usb: Boolean = false,     // USB drive rather than SD card
        val uuid: String? = null,
    ) {
        /** Whether this needs permission granted before it can be listed. */
        val needsPermission get() = path.startsWith("usb://")

        /** (total, free) in bytes, or zeros if the volume can't be stat-ed. */
        val stat: Pair<Long, Long>
            get() {
                if (needsPermission) return 0L to 0L
                return try { StatFs(path).let { it.totalBytes to it.availableBytes } } catch (e: Exception) { 0L to 0L }
            }

    }

    val primaryPath: String
        get() = Environment.getExternalStorageDirectory().absolutePath

    // Memoised raw-file readability, keyed by path.
    private val readable = ConcurrentHashMap<String, Boolean>()

    /** Reset the readability memo. */
    fun forget() = readable.clear()

    /**
     * Can we read this directory with plain java.io.File calls?
     */
    private fun canReadDirectly(dir: File?): Boolean {
        if (dir == null) return false
        // dir.list() can return null even when canRead() is true. The answer is cached per path
        // until forget() is called.
        return readable.getOrPut(dir.absolutePath) { dir.canRead() && dir.list() != null }
    }

    /**
     * Everything mounted right now; falls back to internal storage if nothing is found.
     */
    fun volumes(ctx: Context = App.instance): List<Volume> {
        val sm = ctx.getSystemService(StorageManager::class.java)
        // Only mounted volumes are listed, read-only ones included.
        return sm.storageVolumes.mapNotNull { v ->
            if (v.state != Environment.MEDIA_MOUNTED && v.state != Environment.MEDIA_MOUNTED_READ_ONLY)
                return@mapNotNull null
            val dir = v.directory

            // A primary volume with no directory is dropped.
            if (v.isPrimary) {
                // Internal shared storage.
                dir?.let { Volume(it.absolutePath, "Internal storage", primary = true) }
            } else {
                val desc = v.getDescription(ctx).orEmpty()
                // USB is told apart from SD only by the description text, so a description without
                // "USB" counts as an SD card.
                val isUsb = desc.contains("USB", ignoreCase = true)
                val label = desc.ifBlank { if (isUsb) "USB drive" else "SD card" }
                val uuid = v.uuid
                when {
                    // dir is non-null here because canReadDirectly returns false for null.
                    canReadDirectly(dir) -> Volume(dir!!.absolutePath, label, false, isUsb, uuid)
                    uuid != null -> Volume("usb://$uuid", label, false, isUsb, uuid)
                    else -> null
                }
            }
        }.ifEmpty { listOf(Volume(primaryPath, "Internal storage", primary = true)) }
    }

    /** The volume that [p] lives under, if any. */
    fun volumeFor(p: String): Volume? =
        volumes().filter { p == it.path || p.startsWith(it.path + "/") }
            .maxByOrNull { it.path.length }

    val downloads: String
        get() = File(primaryPath, Environment.DIRECTORY_DOWNLOADS).absolutePath
}
