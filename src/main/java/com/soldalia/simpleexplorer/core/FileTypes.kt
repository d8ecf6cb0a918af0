/*
 * Classifies files by lowercase extension and maps each classification to display resources. Both
 * kind and mime read the extension through ext, and kind's result then feeds icon and tint. Those
 * two exhaustive when blocks must gain a branch whenever FileKind gains a value.
 */
package com.soldalia.simpleexplorer.core

import android.webkit.MimeTypeMap
import com.soldalia.simpleexplorer.R

/** Maps file extensions to a [FileKind] and a drawable icon + tint. */
object FileTypes {
    private val image = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
    private val video = setOf("mp4", "mkv", "3gp", "webm", "avi", "mov", "m4v", "ts", "flv", "wmv")
    private val audio = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "opus", "amr", "wma", "mid", "midi")
    private val text = setOf(
        "txt", "log", "md", "json", "xml", "csv", "ini", "conf", "cfg", "html", "htm", "js",
        "css", "java", "kt", "py", "sh", "yml", "yaml", "properties", "srt", "nfo", "prop", "c", "cpp", "h"
    )
    private val archive = setOf("rar", "7z", "tar", "gz", "tgz", "bz2", "xz")
    private val document = setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "epub")

    /** Document extensions, including pdf and txt. */
    val documentExtensions: Set<String> = document + setOf("pdf", "txt")

    /**
     * Returns the text after the last dot, or empty when there is none: "Backup.TAR.GZ" gives
     * "gz", ".nomedia" gives "nomedia".
     */
    fun ext(name: String) = name.substringAfterLast('.', "").lowercase()

    /**
     * Directories are FOLDER whatever their name, so a folder called "x.zip" is never ZIP.
     */
    fun kind(item: FileItem): FileKind =
        if (item.isDir) FileKind.FOLDER else kind(item.name)

    fun kind(name: String): FileKind {
        val e = ext(name)
        // The first matching branch wins; a name without an extension yields an empty string and
        // falls to OTHER.
        return when {
            e in image -> FileKind.IMAGE
            e in video -> FileKind.VIDEO
            e in audio -> FileKind.AUDIO
            e in text -> FileKind.TEXT
            e == "zip" -> FileKind.ZIP
            e in archive -> FileKind.ARCHIVE
            e == "apk" -> FileKind.APK
            e == "pdf" -> FileKind.PDF
            e in document -> FileKind.DOCUMENT
            else -> FileKind.OTHER
        }
    }

    fun mime(name: String): String {
        val e = ext(name)
        if (e == "apk") return "application/vnd.android.package-archive"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(e) ?: "*/*"
    }

    fun icon(kind: FileKind): Int = when (kind) {
        FileKind.FOLDER -> R.drawable.ic_folder
        FileKind.IMAGE -> R.drawable.ic_image
        FileKind.VIDEO -> R.drawable.ic_video
        FileKind.AUDIO -> R.drawable.ic_audio
        FileKind.TEXT -> R.drawable.ic_doc
        // Both archive kinds share one icon, but kind still tells them apart.
        FileKind.ZIP, FileKind.ARCHIVE -> R.drawable.ic_archive
        FileKind.APK -> R.drawable.ic_android
        FileKind.PDF, FileKind.DOCUMENT -> R.drawable.ic_doc
        FileKind.OTHER -> R.drawable.ic_file
    }

    fun tint(kind: FileKind): Int = when (kind) {
        FileKind.FOLDER -> 0xFFF2A72E.toInt()
        FileKind.IMAGE -> 0xFF43A047.toInt()
        FileKind.VIDEO -> 0xFFE53935.toInt()
        FileKind.AUDIO -> 0xFF8E24AA.toInt()
        FileKind.TEXT -> 0xFF607D8B.toInt()
        FileKind.ZIP, FileKind.ARCHIVE -> 0xFF8D6E63.toInt()
        FileKind.APK -> 0xFF7CB342.toInt()
        FileKind.PDF -> 0xFFD32F2F.toInt()
        FileKind.DOCUMENT -> 0xFF1E88E5.toInt()
        FileKind.OTHER -> 0xFF90A4AE.toInt()
    }

    /**
     * Names with a leading dot stay whole: "a.b.txt" gives "a.b", and ".profile" stays ".profile".
     */
    fun nameWithoutExt(name: String): String =
        if ('.' in name && !name.startsWith('.')) name.substringBeforeLast('.') else name
}
