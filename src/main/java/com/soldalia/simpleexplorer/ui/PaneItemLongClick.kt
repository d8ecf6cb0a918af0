/*
 * Function object that passes each long-clicked item to the pane's long-click handler.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.FileItem

internal class PaneItemLongClick(private val pane: Pane) : (FileItem) -> Unit {
    override fun invoke(item: FileItem) {
        pane.onItemLongClick(item)
    }
}
