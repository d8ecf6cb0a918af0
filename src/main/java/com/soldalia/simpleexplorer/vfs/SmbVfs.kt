package com.soldalia.simpleexplorer.vfs

import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.Paths
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.rapid7.client.dcerpc.mssrvs.ServerService
import com.rapid7.client.dcerpc.transport.SMBTransportFactories
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * SMB/CIFS share over the network. Locations look like
 *   smb://<serverId>/<share>/<sub/...>
 * A bare smb://<serverId> (no share) browses as a list of the server's shared
 * folders via srvsvc share enumeration.
 *
 * Sessions are cached per server so each listed folder doesn't re-handshake, and
 * transparently re-established if the connection dropped. All work is blocking
 * SMB I/O, run through the io() wrapper.
 */
object SmbVfs : Vfs {

    /**
     * Built lazily on first use, then shared by every server; calls time out after 20 seconds and
     * socket reads after 60.
     */
    private val client: SMBClient by lazy {
        SMBClient(
            SmbConfig.builder()
                .withTimeout(20, TimeUnit.SECONDS)
                .withSoTimeout(60, TimeUnit.SECONDS)
                .withSecurityProvider(BCSecurityProvider())
                .build()
        )
    }
    private val sessions = HashMap<String, Session>() // serverId -> session
    private val shares = HashMap<String, DiskShare>()  // "serverId/share" -> share

    /** smb://<serverId>/<share>/<sub/...> split into its parts (share/sub may be empty for the
     *  server root). */
    private class Loc(val id: String, val share: String, val sub: String)

    private fun parse(path: String): Loc {
        val parts = path.removePrefix("smb://").split('/').filter { it.isNotEmpty() }
        val id = parts[0]
        val share = parts.getOrElse(1) { "" }
        val sub = parts.drop(2).joinToString("\\") // SMB uses backslash separators
        return Loc(id, share, sub)
    }

    /**
     * The trailing slash in the prefix keeps "srv1" from also clearing "srv10/..." entries; close
     * errors are swallowed so every entry is still removed.
     */
    @Synchronized fun forget(id: String) {
        shares.keys.filter { it.startsWith("$id/") }.forEach { runCatching { shares.remove(it)?.close() } }
        sessions.remove(id)?.let { runCatching { it.connection.close() } }
    }

    @Synchronized @Throws(IOException::class)
    private fun session(id: String): Session {
        // A cached session is reused only while its connection is up; otherwise a fresh one
        // replaces it below.
        sessions[id]?.let { if (it.connection.isConnected) return it }
        val s = ServerStore.get(id) ?: throw IOException("This server is no longer saved")
        // A port of zero or less falls back to the standard SMB port.
        val conn = client.connect(s.host, if (s.port > 0) s.port else SMBClient.DEFAULT_PORT)
        // A blank domain is passed as null rather than as an empty string.
        val auth = if (s.anonymous) AuthenticationContext.guest()
        else AuthenticationContext(s.user, s.password.toCharArray(), s.domain.ifBlank { null })
        val session = try {
            conn.authenticate(auth)
        } catch (e: Exception) {
            // The connection is closed on any authentication error, so a failed login leaves no
            // open connection behind.
            runCatching { conn.close() }
            throw IOException("Login failed. Check the user name and password.", e)
        }
        // Only a successfully authenticated session is cached.
        sessions[id] = session
        return session
    }

    @Synchronized private fun share(loc: Loc): DiskShare {
        val key = "${loc.id}/${loc.share}"
        shares[key]?.let { if (it.isConnected) return it }
        // A share that connects but is not a disk share fails the cast and is reported as not a
        // shared folder.
        val s = session(loc.id).connectShare(loc.share) as? DiskShare
            ?: throw IOException("\"${loc.share}\" is not a shared folder")
        shares[key] = s
        return s
    }

    /** Runs [block] with the parsed location, retrying once on a dropped session. */
    private suspend fun <T> retry(path: String, block: (Loc) -> T): T = io {
        val loc = parse(path)
        // An error the server answered (SMBApiException) leaves its connection up, so only other
        // exceptions clear this server's cached share and session; [block] runs at most twice.
        try { block(loc) } catch (first: Exception) {
            if (first !is SMBApiException) forget(loc.id) // drop the share/session and reconnect, then try once more
            try { block(loc) } catch (e: Exception) {
                // Only the second failure is reported; a non-IOException is wrapped, keeping it as
                // the cause.
                throw (e as? IOException ?: IOException(e.message ?: "Network error", e))
            }
        }
    }

    /**
     * With no share in the path, the server's share list comes from srvsvc over the cached
     * session; otherwise the directory under the share is listed.
     */
    override suspend fun list(path: String): List<FileItem> = retry(path) { loc ->
        if (loc.share.isEmpty()) {
            // Server root -> one folder per shared (non-admin) folder.
            val rpc = ServerService(SMBTransportFactories.SRVSVC.getTransport(session(loc.id)))
            // Names ending in "$" are administrative shares and are skipped.
            rpc.shares1.map { it.netName }
                .filter { !it.endsWith("$") }
                .map { FileItem(it, "smb://${loc.id}/$it", true, 0, 0) }
        } else {
            share(loc).list(loc.sub).filter {
                it.fileName != "." && it.fileName != ".."
            }.map {
                // An item is a folder when its directory attribute bit is set; folders report size
                // 0.
                val isDir = it.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L
                // An item counts as hidden if the SMB hidden attribute is set or its name starts
                // with a dot.
                val hidden = (it.fileAttributes and FileAttributes.FILE_ATTRIBUTE_HIDDEN.value
                    != 0L) || it.fileName.startsWith(".")
                FileItem(
                    it.fileName, Paths.child(path, it.fileName), isDir,
                    if (isDir) 0 else it.endOfFile, it.lastWriteTime.toEpochMillis(), hidden
                )
            }
        }
    }

    /**
     * A server root or share root is always reported as an existing folder without asking the
     * server.
     */
    override suspend fun stat(path: String): FileItem? = retry(path) { loc ->
        if (loc.share.isEmpty() || loc.sub.isEmpty()) FileItem(Paths.name(path), path, true, 0, 0)
        else {
            val ds = share(loc)
            // Returns null when the sub-path is neither a file nor a folder.
            if (!ds.fileExists(loc.sub) && !ds.folderExists(loc.sub)) null
            else {
                val info = ds.getFileInformation(loc.sub)
                val isDir = info.standardInformation.isDirectory
                FileItem(
                    Paths.name(path), path, isDir,
                    if (isDir) 0 else info.standardInformation.endOfFile,
                    info.basicInformation.lastWriteTime.toEpochMillis()
                )
            }
        }
    }

    /**
     * The name is checked before any network work starts.
     */
    override suspend fun mkdir(parent: String, name: String): String {
        checkName(name)
        val target = Paths.child(parent, name)
        retry(target) { loc -> share(loc).mkdir(loc.sub) }
        return target
    }

    override suspend fun createFile(parent: String, name: String): String {
        checkName(name)
        val target = Paths.child(parent, name)
        // FILE_CREATE fails if the name already exists; the handle is closed at once, leaving an
        // empty file.
        retry(target) { loc ->
            share(loc).openFile(
                loc.sub, EnumSet.of(AccessMask.GENERIC_WRITE), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_CREATE, null
            ).close()
        }
        return target
    }

    override suspend fun delete(path: String) {
        retry(path) { loc ->
            val ds = share(loc)
            // Folders are removed recursively, together with their contents.
            if (ds.folderExists(loc.sub)) ds.rmdir(loc.sub, true) else ds.rm(loc.sub)
        }
    }

    override suspend fun rename(path: String, newName: String): String {
        checkName(newName)
        val parent = Paths.parent(path) ?: throw IOException("Can't rename this")
        val target = Paths.child(parent, newName)
        // The new name shares the old parent, so the target stays in the same share and only its
        // sub-path is needed.
        retry(path) { loc ->
            val newSub = parse(target).sub
            // DELETE access is requested because the server requires it to rename an open file.
            share(loc).open(
                loc.sub, EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_WRITE), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null
            ).use { it.rename(newSub) }
        }
        return target
    }

    override suspend fun openInput(path: String): InputStream = retry(path) { loc ->
        val f = share(loc).openFile(
            loc.sub, EnumSet.of(AccessMask.GENERIC_READ), null,
            SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null
        )
        // The file handle outlives retry; closing the stream closes it, and the finally closes it
        // even if closing the stream throws.
        object : FilterInputStream(f.inputStream) {
            override fun close() {
                try { super.close() } finally { f.close() }
            }
        }
    }

    override suspend fun openOutput(path: String): OutputStream = retry(path) { loc ->
        val f = share(loc).openFile(
            loc.sub, EnumSet.of(AccessMask.GENERIC_WRITE), null,
            SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null
        )
        object : FilterOutputStream(f.outputStream) {
            // Forwards whole buffers, since FilterOutputStream's default writes them one byte at a
            // time.
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            // As with input, the handle is closed even when flushing or closing the stream fails.
            override fun close() {
                try { super.close() } finally { f.close() }
            }
        }
    }
}
