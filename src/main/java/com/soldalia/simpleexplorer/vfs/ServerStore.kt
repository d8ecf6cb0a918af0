/*
 * Stores the saved servers as one JSON array string in private shared preferences and offers read,
 * upsert and delete over it. Each write rebuilds the whole array from all() and then calls forget
 * with that id on SmbVfs and FtpVfs.
 */
package com.soldalia.simpleexplorer.vfs

import android.content.Context
import com.soldalia.simpleexplorer.App
import com.soldalia.simpleexplorer.core.Paths
import org.json.JSONArray
import java.io.IOException

object ServerStore {
    private val sp get() = App.instance.getSharedPreferences("servers", Context.MODE_PRIVATE)

    @Synchronized
    fun all(): List<ServerConfig> {
        // A missing key parses as an empty array, so an empty list comes back before anything is
        // saved.
        val arr = JSONArray(sp.getString("list", "[]"))
        return (0 until arr.length()).map { ServerConfig.fromJson(arr.getJSONObject(it)) }
    }

    fun get(id: String): ServerConfig? = all().firstOrNull { it.id == id }

    @Synchronized
    fun save(cfg: ServerConfig) {
        // Dropping any entry with the same id before appending makes save an upsert; an edited
        // server moves to the end.
        val list = all().filterNot { it.id == cfg.id } + cfg
        sp.edit().putString("list", JSONArray(list.map { it.toJson() }).toString()).apply()
        SmbVfs.forget(cfg.id)
        FtpVfs.forget(cfg.id)
    }

    @Synchronized
    fun remove(id: String) {
        val list = all().filterNot { it.id == id }
        sp.edit().putString("list", JSONArray(list.map { it.toJson() }).toString()).apply()
        SmbVfs.forget(id)
        FtpVfs.forget(id)
    }

    /** Config for a "<scheme>://<id>/..." path; throws if it was removed. */
    fun requireServer(path: String) =
        get(Paths.serverId(path)) ?: throw IOException("This server is no longer saved")
}
