package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.RecycleBin

internal fun deleteSelectedForever(sel: List<FileItem>) {
    // Selected items without a recycle-bin entry are skipped
    val toDelete = sel.mapNotNull { RecycleBin.entryFor(it) }
    // Every bin entry is looked up before the first deletion starts.
    for (entry in toDelete) RecycleBin.deleteForever(entry)
}
