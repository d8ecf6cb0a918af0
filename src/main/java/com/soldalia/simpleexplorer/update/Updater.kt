package com.soldalia.simpleexplorer.update

import android.content.Context
import com.soldalia.simpleexplorer.BuildConfig
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Looks for a newer release and downloads its APK. The release file is JSON:
 * {"versionCode": 8, "versionName": "1.7", "notes": "…", "apk": "SimpleExplorer-1.7.apk"},
 * where "apk" may be relative to the release file's address.
 */
object Updater {
    /** The release file's address; the system property "simpleexplorer.update.url" overrides it. */
    private val url: String get() = System.getProperty("simpleexplorer.update.url") ?: BuildConfig.UPDATE_URL

    private fun open(address: URL): HttpURLConnection =
        (address.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("The update server answered $responseCode")
        }

    /** The newer release, or null when there is none or the server can't be reached. */
    fun check(): Release? = try {
        val base = URL(url)
        val o = JSONObject(open(base).inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        Release(o.getInt("versionCode"), o.getString("versionName"), o.optString("notes"),
            URL(base, o.getString("apk")).toString())
            .takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    } catch (e: Exception) { null }

    /** Saves the release's APK in the cache (served by the FileProvider), reporting (copied, total).
     *  Throws InterruptedException once [cancelled] is true, leaving no partial file. */
    fun download(ctx: Context, release: Release, cancelled: () -> Boolean, progress: (Long, Long) -> Unit): File {
        val apk = File(ctx.cacheDir, "updates/SimpleExplorer-${release.versionName}.apk")
        apk.parentFile?.mkdirs()
        val conn = open(URL(release.apkUrl))
        val total = conn.contentLengthLong
        try {
            conn.inputStream.use { input ->
                apk.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        if (cancelled()) throw InterruptedException("Download cancelled")
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        copied += n
                        progress(copied, total)
                    }
                }
            }
        } catch (e: Exception) {
            apk.delete()
            throw e
        } finally {
            conn.disconnect()
        }
        return apk
    }
}
