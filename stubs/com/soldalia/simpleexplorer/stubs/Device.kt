package com.soldalia.simpleexplorer.stubs

import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.os.storage.StorageVolume
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.Executor

/**
 * Stand-in for the phone itself (Robolectric is the Android host here): its shared storage and
 * volumes, the all-files access switch, the installed-package facts Android would know and its
 * media provider ([MediaStoreProvider]).
 * Used by the start and the tests; not part of the app.
 */
object Device {
    lateinit var storage: File
        private set

    /** Shared storage, its volume and all-files access, as on a phone where the app is installed. */
    fun boot(app: Application, allFiles: Boolean = true): File {
        volumes.clear()
        storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // A fresh phone: no FileProvider roots kept from an earlier one in this JVM.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ShadowEnvironment.addExternalDir(storage.absolutePath)
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        setAllFiles(app, allFiles)
        addVolume(app, volume("emulated", storage, "Internal storage", primary = true, uuid = null))
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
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

    private val volumes = mutableListOf<StorageVolume>()

    /** Plugs a volume in and tells the registered StorageVolumeCallbacks, as Android does. */
    fun addVolume(app: Application, v: StorageVolume) = changeVolumes(app, v) { volumes += v }

    /** Pulls a volume out (found by id) and tells the callbacks. */
    fun removeVolume(app: Application, id: String) =
        volumes.first { it.id == id }.let { v -> changeVolumes(app, v) { volumes -= v } }

    private fun changeVolumes(app: Application, v: StorageVolume, change: () -> Unit) {
        val sm = app.getSystemService(StorageManager::class.java)
        change()
        shadowOf(sm).resetStorageVolumeList()
        volumes.forEach { shadowOf(sm).addStorageVolume(it) }
        ReflectionHelpers.getField<List<Any>>(sm, "mDelegates").forEach { d ->
            val callback = ReflectionHelpers.getField<StorageManager.StorageVolumeCallback?>(d, "mCallback")
            if (callback != null) ReflectionHelpers.getField<Executor>(d, "mExecutor").execute { callback.onStateChanged(v) }
        }
    }
}
