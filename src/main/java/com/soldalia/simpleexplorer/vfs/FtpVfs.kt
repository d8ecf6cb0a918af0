package com.soldalia.simpleexplorer.vfs

import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.Paths
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.time.Duration
import java.util.HashMap
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply

/**
 * Plain FTP via Apache Commons Net. Keeps to the core commands
 * (LIST, MKD, DELE, RMD, RNFR/RNTO, RETR, STOR) and surfaces the
 * server's own reply text whenever something is refused.
 */
object FtpVfs : Vfs {

    /**
     * Keyed by Paths.serverId; only touched while holding the FtpVfs monitor.
     */
    private val clients = HashMap<String, FTPClient>()

    private fun remote(path: String) = "/" + path.removePrefix("ftp://").substringAfter('/', "")

    private fun connect(cfg: ServerConfig): FTPClient {
        val c = FTPClient()
        c.controlEncoding = "UTF-8"
        c.connectTimeout = 15_000
        c.defaultTimeout = 30_000
        c.setDataTimeout(Duration.ofSeconds(60))
        try {
            // A port of zero or below falls back to the standard FTP port.
            c.connect(cfg.host, if (cfg.port > 0) cfg.port else FTP.DEFAULT_PORT)
            if (!FTPReply.isPositiveCompletion(c.replyCode)) throw IOException("The FTP server refused the connection")
            val ok = if (cfg.anonymous) c.login("anonymous", "guest") else c.login(cfg.user, cfg.password)
            if (!ok) throw IOException("FTP login failed. Check the user name and password.")
            // Passive mode makes the client open each data connection, and binary type keeps file
            // bytes unchanged.
            c.enterLocalPassiveMode()
            c.setFileType(FTP.BINARY_FILE_TYPE)
            return c
        } catch (e: Exception) {
            runCatching { c.disconnect() }
            // Any failure also closes the half-open socket, and non-I/O errors are wrapped so
            // callers only see IOException.
            throw if (e is IOException) e else IOException(e.message, e)
        }
    }

    /**
     * Also called inside withClient's synchronized block; the monitor is reentrant because both
     * lock FtpVfs.
     */
    @Synchronized
    fun forget(id: String) { clients.remove(id)?.let { runCatching { it.disconnect() } } }

    private suspend fun <T> withClient(path: String, block: (FTPClient, String) -> T): T = io {
        val id = Paths.serverId(path)
        val r = remote(path)
        synchronized(FtpVfs) {
            var c = clients[id]
            // A NOOP that throws counts as a dead connection, so the client is replaced.
            if (c == null || !c.isConnected || runCatching { c.sendNoOp() }.getOrDefault(false).not()) {
                forget(id); c = connect(ServerStore.requireServer(path)); clients[id] = c
            }
            // Only one retry: if the block fails again on the fresh client, that exception
            // propagates.
            try { block(c, r) } catch (e: IOException) {
                // on I/O failure, retry once with a fresh connection
                forget(id); c = connect(ServerStore.requireServer(path)); clients[id] = c
                block(c, r)
            }
        }
    }

    private fun fail(c: FTPClient, what: String): Nothing {
        // Uses "server error" when the client holds no reply text.
        throw IOException("$what: ${c.replyString?.trim() ?: "server error"}")
    }

    override suspend fun list(path: String): List<FileItem> = withClient(path) { c, r ->
        val files = c.listFiles(r) ?: fail(c, "Couldn't open folder")
        // Null entries and the "." and ".." entries are dropped, negative sizes become 0 and a
        // missing timestamp becomes 0.
        files.filterNotNull()
            .filter { it.name != "." && it.name != ".." }
            .map { f -> FileItem(f.name, Paths.child(path, f.name), f.isDirectory,
                f.size.coerceAtLeast(0), f.timestamp?.timeInMillis ?: 0L) }
    }

    override suspend fun stat(path: String): FileItem? {
        // A path with no parent is the server root, reported as a folder without contacting the
        // server.
        val parent = Paths.parent(path) ?: return FileItem(Paths.name(path), path, true, 0, 0)
        val name = Paths.name(path)
        // Returns null when the parent listing has no entry with this name.
        return list(parent).firstOrNull { it.name == name }
    }

    override suspend fun mkdir(parent: String, name: String): String {
        checkName(name)
        val p = Paths.child(parent, name)
        withClient(p) { c, r -> if (!c.makeDirectory(r)) fail(c, "Couldn't create folder") }
        return p
    }

    override suspend fun createFile(parent: String, name: String): String {
        checkName(name)
        val p = Paths.child(parent, name)
        // Storing a zero-byte stream makes an empty file.
        withClient(p) { c, r -> if (!c.storeFile(r, ByteArrayInputStream(ByteArray(0)))) fail(c, "Couldn't create file") }
        return p
    }

    override suspend fun delete(path: String) = withClient(path) { c, r -> rm(c, r) }

    /**
     * Tries DELE first; if refused, treats the path as a folder, empties it depth-first, then
     * removes it with RMD.
     */
    private fun rm(c: FTPClient, r: String) {
        if (c.deleteFile(r)) return
        val kids = c.listFiles(r) ?: fail(c, "Couldn't delete")
        for (k in kids) {
            if (k == null || k.name == "." || k.name == "..") continue
            // trimEnd avoids a double slash, so "/a/" and child "x" give "/a/x".
            rm(c, r.trimEnd('/') + "/" + k.name)
        }
        if (!c.removeDirectory(r)) fail(c, "Couldn't delete")
    }

    override suspend fun rename(path: String, newName: String): String {
        checkName(newName)
        val parent = Paths.parent(path) ?: throw IOException("Can't rename this")
        val target = Paths.child(parent, newName)
        // The target stays in the same parent folder and is converted to a server path before
        // RNTO.
        withClient(path) { c, r -> if (!c.rename(r, remote(target))) fail(c, "Couldn't rename") }
        return target
    }

    override suspend fun openInput(path: String): InputStream = io {
        // A dedicated connection lets the stream stay open while the cached client serves other
        // calls.
        val c = connect(ServerStore.requireServer(path))
        val raw = try { c.retrieveFileStream(remote(path)) } catch (e: IOException) { runCatching { c.disconnect() }; throw e }
            ?: run { val msg = c.replyString; c.disconnect(); throw IOException("Couldn't read file: $msg") }
        object : FilterInputStream(raw) {
            override fun close() {
                // completePendingCommand reads the transfer's final reply; logout and disconnect
                // run even if it throws.
                try { super.close(); c.completePendingCommand() } finally {
                    runCatching { c.logout(); c.disconnect() }
                }
            }
        }
    }

    override suspend fun openOutput(path: String): OutputStream = io {
        val c = connect(ServerStore.requireServer(path))
        val raw = try { c.storeFileStream(remote(path)) } catch (e: IOException) { runCatching { c.disconnect() }; throw e }
            ?: run { val msg = c.replyString; c.disconnect(); throw IOException("Couldn't write file: $msg") }
        object : FilterOutputStream(raw) {
            /**
             * Passes whole arrays through, since FilterOutputStream would otherwise write them one
             * byte at a time.
             */
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun close() {
                try { super.close()
                    // The upload counts as done only if the server confirms completion.
                    if (!c.completePendingCommand()) throw IOException("Upload failed: ${c.replyString}")
                } finally { runCatching { c.logout(); c.disconnect() } }
            }
        }
    }
}
