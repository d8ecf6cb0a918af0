/*
 * Implements the Vfs operations on the device filesystem through java.io.File, wrapping each call
 * in io and turning failed boolean results into an IOException with a user-facing message. The
 * create and rename calls first validate the name with checkName, then check for an existing entry
 * before acting.
 */
package com.soldalia.simpleexplorer.vfs

import com.soldalia.simpleexplorer.core.FileItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Standard java.io-backed implementation.
 */
object LocalVfs : Vfs {

    override val isLocal = true

    /**
     * Directories report size 0 instead of length(), whose value for a directory is unspecified.
     */
    private fun File.toItem() = FileItem(
        name = name,
        path = absolutePath,
        isDir = isDirectory,
        size = if (isDirectory) 0L else length(),
        modified = lastModified(),
        hidden = isHidden,
    )

    override suspend fun list(path: String): List<FileItem> = io {
        // listFiles returns null when the path isn't a readable directory, so that case raises an
        // IOException instead of giving an empty list.
        val children = File(path).listFiles()
            ?: throw IOException("This folder can't be opened")
        children.map { it.toItem() }
    }

    override suspend fun stat(path: String): FileItem? = io {
        // A missing path yields null rather than an exception.
        File(path).takeIf { it.exists() }?.toItem()
    }

    override suspend fun mkdir(parent: String, name: String): String = io {
        checkName(name)
        val target = File(parent, name)
        when {
            target.exists() -> throw IOException("\"$name\" already exists")
            // mkdirs also creates any missing parents, so a nonexistent parent doesn't fail here.
            target.mkdirs() -> target.absolutePath
            else -> throw IOException("Couldn't create folder \"$name\"")
        }
    }

    override suspend fun createFile(parent: String, name: String): String = io {
        checkName(name)
        val target = File(parent, name)
        when {
            target.exists() -> throw IOException("\"$name\" already exists")
            target.createNewFile() -> target.absolutePath
            else -> throw IOException("Couldn't create file \"$name\"")
        }
    }

    override suspend fun delete(path: String) = io {
        val target = File(path)
        // Deleting a missing path does nothing, so repeated deletes don't fail.
        if (target.exists().not()) return@io
        // deleteRecursively can return false after part of a tree is already removed.
        if (target.deleteRecursively().not()) {
            throw IOException("Couldn't delete \"${target.name}\"")
        }
    }

    override suspend fun rename(path: String, newName: String): String = io {
        checkName(newName)
        val source = File(path)
        // The destination stays in the source's folder, so /a/b.txt renamed to c.txt becomes
        // /a/c.txt.
        val destination = File(source.parentFile, newName)
        when {
            // A case-only rename of the same entry is allowed
            destination.exists() && destination.name.equals(source.name, ignoreCase = true).not() ->
                throw IOException("\"$newName\" already exists")
            source.renameTo(destination) -> destination.absolutePath
            else -> throw IOException("Couldn't rename \"${source.name}\"")
        }
    }

    override suspend fun openInput(path: String): InputStream = io {
        FileInputStream(path)
    }

    override suspend fun openOutput(path: String): OutputStream = io {
        // Missing parent folders are created so a new path can be opened, and FileOutputStream
        // truncates any existing file.
        File(path).parentFile?.mkdirs()
        FileOutputStream(path)
    }
}
