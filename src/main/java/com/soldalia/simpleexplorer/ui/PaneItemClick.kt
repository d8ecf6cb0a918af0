/*
 * Function object that passes each clicked item to the pane's click handler.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.FileItem

internal class PaneItemClick(private val pane: Pane) : (FileItem) -> Unit {
    override fun invoke(item: FileItem) {
        pane.onItemClick(item)
    }
}
