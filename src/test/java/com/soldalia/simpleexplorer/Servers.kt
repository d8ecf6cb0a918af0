package com.soldalia.simpleexplorer

import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.DataConnectionConfigurationFactory
import org.apache.ftpserver.ftplet.Authority
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import java.io.File
import java.net.Socket

/** The real servers the network jobs talk to, on 127.0.0.1 only; each starts once per test run. */
object Servers {
    const val SMB_PORT = 4445
    const val FTP_PORT = 2121
    const val USER = "root"
    const val PASSWORD = "secret"

    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    private fun waitFor(port: Int) {
        repeat(100) { if (listening(port)) return; Thread.sleep(100) }
        error("nothing listens on 127.0.0.1:$port")
    }

    /** Debian's smbd with tools/samba/smb.conf: shares Public (guests) and Private (root / secret). */
    fun samba(): File {
        val dir = File("target/samba").absoluteFile
        listOf("Public", "Private").forEach { File(dir, it).apply { deleteRecursively(); mkdirs() } }
        if (!listening(SMB_PORT)) {
            listOf("private", "lock", "state", "cache", "pid", "ncalrpc", "log").forEach { File(dir, it).mkdirs() }
            val conf = File(dir, "smb.conf").apply { writeText(File("tools/samba/smb.conf").readText().replace("@DIR@", dir.path)) }
            ProcessBuilder("smbpasswd", "-c", conf.path, "-a", "-s", USER).start().apply {
                outputStream.bufferedWriter().use { it.write("$PASSWORD\n$PASSWORD\n") }; waitFor()
            }
            // its own process group: smbd signals its whole group when it ends
            val smbd = ProcessBuilder("smbd", "--foreground", "--configfile=${conf.path}")
                .redirectErrorStream(true).redirectOutput(File(dir, "log/smbd.out")).start()
            Runtime.getRuntime().addShutdownHook(Thread { smbd.destroy() })
            waitFor(SMB_PORT)
        }
        return dir
    }

    private var ftpServer: FtpServer? = null

    /** Its threads would keep the test JVM alive: stopped after each test that starts it. */
    fun stopFtp() { ftpServer?.stop(); ftpServer = null }

    /** Apache FtpServer: "anonymous" and root / secret, each with a folder of its own, passive mode on 127.0.0.1. */
    fun ftp(): File {
        val dir = File("target/ftp").absoluteFile
        listOf("anonymous", USER).forEach { File(dir, it).apply { deleteRecursively(); mkdirs() } }
        if (!listening(FTP_PORT)) {
            val factory = FtpServerFactory()
            factory.addListener("default", ListenerFactory().apply {
                serverAddress = "127.0.0.1"; port = FTP_PORT
                dataConnectionConfiguration = DataConnectionConfigurationFactory().apply {
                    passiveAddress = "127.0.0.1"; passivePorts = "2122-2160"
                }.createDataConnectionConfiguration()
            }.createListener())
            factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
                save(BaseUser().apply { name = "anonymous"; homeDirectory = File(dir, "anonymous").path; authorities = listOf<Authority>(WritePermission()) })
                save(BaseUser().apply { name = USER; password = PASSWORD; homeDirectory = File(dir, USER).path; authorities = listOf<Authority>(WritePermission()) })
            }
            ftpServer = factory.createServer().apply { start() }
            waitFor(FTP_PORT)
        }
        return dir
    }
}
