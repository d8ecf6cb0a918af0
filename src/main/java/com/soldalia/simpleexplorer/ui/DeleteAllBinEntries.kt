/*
 * Empties the recycle bin by permanently deleting every entry it currently lists.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.RecycleBin

internal fun deleteAllBinEntries() {
    for (entry in RecycleBin.entries()) RecycleBin.deleteForever(entry)
}
