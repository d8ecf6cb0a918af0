package com.soldalia.simpleexplorer.vfs

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.soldalia.simpleexplorer.App

/**
 * Scoped access to OTG volumes through SAF tree grants. Paths mirror SAF layout:
 * "usb://<uuid>/rel/path" ↔ document id "<uuid>:rel/path".
 */
object UsbAccess {
    const val AUTHORITY = "com.android.externalstorage.documents"

    /** All persisted read grants belonging to this volume: (treeUri, grantRel). */
    fun grants(uuid: String): List<Pair<Uri, String>> =
        App.instance.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .mapNotNull { perm ->
                val docId = runCatching { DocumentsContract.getTreeDocumentId(perm.uri) }
                    .getOrNull() ?: return@mapNotNull null
                if (perm.uri.authority != AUTHORITY || !docId.startsWith("$uuid:")) return@mapNotNull null
                perm.uri to docId.substringAfter(':').trimEnd('/')
            }

    fun has(uuid: String) = grants(uuid).isNotEmpty()

    /** Best-matching grant for a volume-relative path: (treeUri, grantRel). */
    fun grantFor(uuid: String, rel: String): Pair<Uri, String>? =
        grants(uuid)
            .filter { (_, base) -> base.isEmpty() || rel == base || rel.startsWith("$base/") }
            .maxByOrNull { it.second.length }

    /** Root of the grant covering a usb:// path, or null if none covers it. */
    fun topFor(path: String): String? {
        val uuid = path.removePrefix("usb://").substringBefore('/')
        val rel = path.removePrefix("usb://").substringAfter('/', "").trimEnd('/')
        val grant = grantFor(uuid, rel) ?: return null
        return if (grant.second.isEmpty()) "usb://$uuid" else "usb://$uuid/${grant.second}"
    }

    /** Entry path for a volume: the shallowest grant inside it. */
    fun entryPath(uuid: String): String? = grants(uuid).minByOrNull { it.second.length }?.let {
        if (it.second.isEmpty()) "usb://$uuid" else "usb://$uuid/${it.second}"
    }

    /** Persist a picked tree; false (and no grant) if it isn't this volume. */
    fun accept(uuid: String, granted: Uri): Boolean {
        val docId = runCatching { DocumentsContract.getTreeDocumentId(granted) }.getOrNull()
            ?: return false
        if (granted.authority != AUTHORITY || !docId.startsWith("$uuid:")) return false
        App.instance.contentResolver.takePersistableUriPermission(
            granted, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return true
    }
}
