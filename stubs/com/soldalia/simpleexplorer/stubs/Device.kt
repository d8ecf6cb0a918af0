package com.soldalia.simpleexplorer.stubs

import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * Stand-in for the phone itself (Robolectric is the Android host here): its shared storage and
 * volumes, the all-files access switch and the installed-package facts Android would know.
 * Used by the start and the tests; not part of the app.
 */
object Device {
    lateinit var storage: File
        private set

    /** Shared storage, its volume and all-files access, as on a phone where the app is installed. */
    fun boot(app: Application, allFiles: Boolean = true): File {
        storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        ShadowEnvironment.addExternalDir(storage.absolutePath)
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        setAllFiles(app, allFiles)
        addVolume(app, volume("emulated", storage, "Internal storage", primary = true, uuid = null))
        // The disk's real size and free space, in StatFs blocks.
        ShadowStatFs.registerStats(storage, (storage.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(),
            (storage.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (storage.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
        return storage
    }

    fun setAllFiles(app: Application, on: Boolean) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), app.packageName, if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

    /** A mounted volume; [dir] null is one the app can't read directly (a USB drive). */
    fun volume(id: String, dir: File?, description: String, primary: Boolean, uuid: String?) =
        StorageVolume(id, dir, dir, description, primary, !primary, primary, false, false, 0L,
            UserHandle.of(0), null, uuid, Environment.MEDIA_MOUNTED)

    /** Plugs a volume in and tells the app, as Android's StorageVolumeCallback would. */
    fun addVolume(app: Application, v: StorageVolume) =
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(v)
}
