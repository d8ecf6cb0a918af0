/*
 * Deletes all bin entries on the IO dispatcher, then reloads the pane.
 */
package com.soldalia.simpleexplorer.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Pane.emptyBin() {
    withContext(Dispatchers.IO) { deleteAllBinEntries() }
    reload()
}
