/*
 * Returns the items for a location by delegating to the pane's fetch.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.FileItem

internal suspend fun Pane.loadResult(loc: Location): List<FileItem> =
    fetch(loc)
