package com.soldalia.simpleexplorer.core

import android.media.MediaScannerConnection
import com.soldalia.simpleexplorer.App

/** Asks the media scanner to index the given local paths; remote paths are skipped. */
object MediaScan {
    fun scan(paths: Collection<String>) {
        val local = paths.filter { !Paths.isRemote(it) }
        if (local.isEmpty()) return
        MediaScannerConnection.scanFile(App.instance, local.toTypedArray(), null, null)
    }
}
