package com.soldalia.simpleexplorer.core

import com.soldalia.simpleexplorer.vfs.ServerStore
import com.soldalia.simpleexplorer.vfs.UsbAccess

/** Path arithmetic shared across local files and remote (ftp://, usb://) views.
 *  The navigation floor of a path is given by top(); going above it leaves that view. */
object Paths {
    fun isRemote(p: String) = p.startsWith("smb://") || p.startsWith("ftp://") || p.startsWith("usb://")
    fun child(parent: String, name: String) =
        if (parent.endsWith("/")) "$parent$name" else "$parent/$name"
    fun name(p: String): String = p.trimEnd('/').substringAfterLast('/')
    fun serverRoot(p: String): String {
        val scheme = p.substringBefore("://")
        return "$scheme://${p.substringAfter("://").substringBefore('/')}"
    }
    fun serverId(p: String) = p.substringAfter("://").substringBefore('/')

    /** Navigation floor for this path: configured server root, a volume root,
     *  or server/drive root. Above this, navigation leaves the view. */
    fun top(p: String): String {
        if (isRemote(p)) {
            if (p.startsWith("usb://")) return UsbAccess.topFor(p) ?: serverRoot(p)
            val r = ServerStore.get(serverId(p))?.rootPath
            return if (r != null && (p == r || p.startsWith("$r/"))) r else serverRoot(p)
        }
        return Storage.volumeFor(p)?.path ?: "/"
    }

    /** Top-level label for a sidebar shortcut. */
    fun topLabel(p: String): String {
        if (isRemote(p)) {
            if (p.startsWith("usb://")) return Storage.volumeFor(p)?.label ?: "USB drive"
            return ServerStore.get(serverId(p))?.name ?: serverId(p)
        }
        return Storage.volumeFor(p)?.label ?: "Device"
    }

    /** Parent path, or null when [p] is already the [top]-most navigable path. */
    fun parent(p: String): String? {
        val norm = p.trimEnd('/')
        if (norm.isEmpty() || norm == top(p).trimEnd('/')) return null
        val i = norm.lastIndexOf('/')
        return if (i <= 0) "/" else norm.substring(0, i)
    }
}
