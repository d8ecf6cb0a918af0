/*
 * Holds one saved server's settings and converts them to and from a JSONObject so the whole list
 * can be stored as text. toJson and fromJson use matching keys. fromJson throws if the id or type
 * key is missing, and falls back to empty strings or zero for the other keys.
 */
package com.soldalia.simpleexplorer.vfs

import org.json.JSONObject
import java.util.UUID

/**
 * A saved server, persisted as JSON in SharedPreferences("servers").
 */
data class ServerConfig(
    val id: String,
    val type: String,
    val name: String,        // display name
    val host: String,
    val port: Int,
    val share: String,
    val user: String,        // blank = anonymous
    val password: String,
    val domain: String,
) {
    /**
     * Whitespace-only user names count as anonymous too.
     */
    val anonymous get() = user.isBlank()

    /** VFS path of this server's root. */
    val rootPath get() = if (type == "smb" && share.isNotBlank()) "smb://$id/${share.trim('/')}" else "$type://$id"

    /**
     * The trailing this makes run return the filled JSONObject.
     */
    fun toJson() = JSONObject().run {
        put("", id); put("type", type); put("name", name); put("host", host)
        put("port", port); put("share", share); put("user", user)
        put("password", password); put("domain", domain); this
    }

    companion object {
        fun fromJson(o: JSONObject) = ServerConfig(
            id = o.getString(""), type = o.getString("type"),
            name = o.optString("name"), host = o.optString("host"),
            port = o.optInt("port"), share = o.optString("share"),
            user = o.optString("user"), password = o.optString("password"),
            domain = o.optString("domain"),
        )

        /**
         * Keeps the first 8 hex digits of a random UUID; this id is what VFS paths carry right
         * after the scheme.
         */
        fun newId(): String = UUID.randomUUID().toString().substring(0, 8)
    }
}
