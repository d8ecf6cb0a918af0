package com.soldalia.simpleexplorer.vfs

/**
 * Returns the [Vfs] implementation whose scheme [path] matches.
 */
object VfsRegistry {
    /**
     * Case-sensitive prefix match; any other path, even empty, gets LocalVfs.
     */
    fun of(path: String): Vfs = when {
        path.startsWith("smb://") -> SmbVfs
        path.startsWith("ftp://") -> FtpVfs
        path.startsWith("usb://") -> UsbVfs
        else -> LocalVfs
    }
}
