/*
 * Orders recycle-bin entries newest first by their deletion time.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.RecycleBin

import java.util.Comparator

private class DeletedAtDescending<T> : Comparator<RecycleBin.Entry> {
    /**
     * Comparing b to a reverses natural order, so a later deletedAt sorts earlier.
     */
    override fun compare(a: RecycleBin.Entry, b: RecycleBin.Entry): Int =
        compareValues(b.deletedAt, a.deletedAt)
}
