/*
 * Permanently deletes the selected bin items on the IO dispatcher, then clears the selection and
 * reloads the pane.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.FileItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Pane.binDeleteForever(sel: List<FileItem>) {
    withContext(Dispatchers.IO) { deleteSelectedForever(sel) }
    clearSelection()
    reload()
}
