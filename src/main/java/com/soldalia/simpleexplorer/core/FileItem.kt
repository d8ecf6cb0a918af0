package com.soldalia.simpleexplorer.core

/**
 * A single file-system entry, either local or remote.
 *
 * [path] is the identifier used for navigation and file operations; remote paths are
 * recognised by [Paths.isRemote].
 */
data class FileItem(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long,
    val modified: Long,
    val hidden: Boolean = name.startsWith("."),
    // Optional pre-formatted detail string. When null, the UI formats date+size itself.
    val extra: String? = null,
    // Optional thumbnail path. Null when unknown.
    val thumbPath: String? = null,
) {
    /**
     * Computed from path on every read; any path Paths.isRemote rejects counts as local.
     */
    val isLocal: Boolean get() = !Paths.isRemote(path)
}
