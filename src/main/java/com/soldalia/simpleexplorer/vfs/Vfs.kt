package com.soldalia.simpleexplorer.vfs

import com.soldalia.simpleexplorer.core.FileItem
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A virtual file system addressed by VFS paths ("/..." local, "smb://", ...).
 */
interface Vfs {
    suspend fun list(path: String): List<FileItem>
    suspend fun stat(path: String): FileItem?
    suspend fun mkdir(parent: String, name: String): String
    suspend fun createFile(parent: String, name: String): String
    @Throws(IOException::class)
    suspend fun rename(path: String, newName: String): String
    suspend fun delete(path: String)
    suspend fun openInput(path: String): InputStream
    suspend fun openOutput(path: String): OutputStream
    /** Whether this backend is the phone's own storage (volumes, media paths). */
    val isLocal get() = false
}
