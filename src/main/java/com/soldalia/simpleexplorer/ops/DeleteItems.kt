/*
 * Removes items one by one, either moving each to the recycle bin or deleting it through the file
 * system registered for its path, then asks for a media rescan of every path.
 */
package com.soldalia.simpleexplorer.ops

import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.MediaScan
import com.soldalia.simpleexplorer.core.RecycleBin
import com.soldalia.simpleexplorer.vfs.VfsRegistry

import java.io.File

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Deletes or trashes the items, then rescans all their paths for media. */
internal suspend fun OpProgress.deleteItems(items: List<FileItem>, trash: Boolean) {
    items.forEachIndexed { i, f ->
        currentCoroutineContext().ensureActive()
        // Passes the zero-based index and the total, for example 0 and 3 for the first of three
        // items.
        update(f.name, i.toLong(), items.size.toLong(), true)
        if (trash) RecycleBin.trash(File(f.path))
        else VfsRegistry.of(f.path).delete(f.path)
    }
    MediaScan.scan(items.map { it.path })
}
