package com.soldalia.simpleexplorer.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the update server: serves the files of [dir] (the release file and the APK) over
 * HTTP on 127.0.0.1:[port], the address the build's setting gives the app. [pauseMs] after each
 * 64 KB sent lets a download be watched (and cancelled) while it runs.
 */
class UpdateServer(private val dir: File, port: Int = 8765, private val pauseMs: Long = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { ex ->
            val f = File(dir, ex.requestURI.path.removePrefix("/"))
            if (!f.isFile || !f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                ex.sendResponseHeaders(404, -1)
            } else runCatching {   // a client that gives up mid-way ends the copy
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { out ->
                    f.inputStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n); out.flush()
                            Thread.sleep(pauseMs)
                        }
                    }
                }
            }
            ex.close()
        }
        start()
    }

    override fun close() = server.stop(0)
}
