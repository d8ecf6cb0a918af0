/*
 * Sums bytes and counts files and folders in a selection, recursing into each folder through the
 * VFS listing. Counters are instance fields that run does not reset.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.vfs.VfsRegistry

internal class PanePropertiesAction(
    private val sel: List<FileItem>,
) {
    private var bytes = 0L
    private var files = 0
    private var dirs = 0

    suspend fun run(): Triple<Long, Int, Int> {
        suspend fun walk(it: FileItem) {
            if (it.isDir) {
                dirs++
                // Folders that cannot be listed count as empty.
                val children = try {
                    VfsRegistry.of(it.path).list(it.path)
                } catch (e: Exception) {
                    emptyList()
                }
                children.forEach { child -> walk(child) }
            } else {
                files++
                bytes += it.size
            }
        }
        sel.forEach { item -> walk(item) }
        // Example: one folder holding two 10-byte files returns (20, 2, 1); the folder adds no
        // bytes itself.
        return Triple(bytes, files, dirs)
    }
}
