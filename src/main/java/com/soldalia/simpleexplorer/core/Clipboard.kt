/*
 * Holds one shared copy-or-cut selection; set replaces both fields together, and clear empties the
 * list and resets cut to false.
 */
package com.soldalia.simpleexplorer.core

/** Copy/move buffer (single source of truth). */
object Clipboard {
    var items: List<FileItem> = emptyList()
        private set
    var cut: Boolean = false
        private set

    fun set(list: List<FileItem>, cut: Boolean) {
        items = list
        this.cut = cut
    }

    fun clear() {
        items = emptyList()
        cut = false
    }

    val isEmpty: Boolean get() = items.isEmpty()
}
