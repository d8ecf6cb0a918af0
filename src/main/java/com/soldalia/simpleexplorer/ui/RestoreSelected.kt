/*
 * Restores the selected bin items and returns the string restore gives for each, in selection
 * order.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.RecycleBin

internal fun restoreSelected(sel: List<FileItem>): List<String> {
    val restoredNames = mutableListOf<String>()
    // Selected items without a bin entry are skipped and add no string.
    val toRestore = sel.mapNotNull { RecycleBin.entryFor(it) }
    for (entry in toRestore) restoredNames.add(RecycleBin.restore(entry))
    return restoredNames
}
