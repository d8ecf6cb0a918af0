/*
 * Routes a tapped file by its detected kind to the in-app image viewer, the text editor, a ZIP
 * dialog, the package installer or an ACTION_VIEW intent, and shares selections through
 * ACTION_SEND. Most routes first pass items through FileOps.localCopies and hand the files its
 * callback receives to other apps as FileProvider content URIs. When no app accepts a view intent,
 * the user is led to openAs, which forces a chosen MIME type.
 */
package com.soldalia.simpleexplorer.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.FileKind
import com.soldalia.simpleexplorer.core.FileTypes
import com.soldalia.simpleexplorer.core.Paths
import com.soldalia.simpleexplorer.ops.FileOps
import com.soldalia.simpleexplorer.ops.extractZip
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File

/** Opens, views, installs and shares files with the fitting activity or app. */
object Opener {

    /**
     * The authority is the package name plus ".files" and has to match the app's FileProvider
     * declaration; getUriForFile throws for a file outside that provider's configured paths.
     */
    fun uri(act: AppCompatActivity, f: File): Uri =
        FileProvider.getUriForFile(act, act.packageName + ".files", f)

    fun open(act: AppCompatActivity, item: FileItem, siblings: List<FileItem>, onChanged: () -> Unit) {
        when (FileTypes.kind(item)) {
            FileKind.IMAGE -> if (item.isLocal) {
                val paths = siblings.filter { it.isLocal && FileTypes.kind(it) == FileKind.IMAGE }.map { it.path }
                // indexOf gives -1 when the item is not among the filtered images, and the
                // coercion then opens the viewer at the first one.
                val start = paths.indexOf(item.path).coerceAtLeast(0)
                // bound the list handed to the viewer
                val from = (start - 1500).coerceAtLeast(0)
                val window = paths.subList(from, (from + 3000).coerceAtMost(paths.size))
                // start - from re-bases the index into the window, 1500 in the example above.
                act.startActivity(ImageViewerActivity.intent(act, ArrayList(window), start - from, false))
            } else FileOps.localCopies(act, listOf(item)) { files ->
                act.startActivity(ImageViewerActivity.intent(act, arrayListOf(files[0].absolutePath), 0, true))
            }
            FileKind.TEXT -> act.startActivity(TextEditorActivity.intent(act, item.path))
            FileKind.ZIP -> zipChoices(act, item, onChanged)
            FileKind.APK -> FileOps.localCopies(act, listOf(item)) { install(act, it[0]) }
            // A name whose MIME lookup yields the bare wildcard goes straight to the Open as
            // dialog instead of a view intent.
            FileKind.OTHER -> if (FileTypes.mime(item.name) == "*/*") openAs(act, item) else view(act, item)
            else -> view(act, item)
        }
    }

    private fun zipChoices(act: AppCompatActivity, item: FileItem, onChanged: () -> Unit) {
        // Without a parent path the dialog is never shown, since both extract choices write into
        // that parent.
        val parent = Paths.parent(item.path) ?: return
        val folder = FileTypes.nameWithoutExt(item.name)
        MaterialAlertDialogBuilder(act)
            .setTitle(item.name)
            .setItems(arrayOf("Extract to folder \"$folder\"", "Extract here", "Open with another app")) { _, pick ->
                when (pick) {
                    0 -> FileOps.run(act, "Extracting", onChanged) { it.extractZip(act, item, parent, intoFolder = true) }
                    1 -> FileOps.run(act, "Extracting", onChanged) { it.extractZip(act, item, parent, intoFolder = false) }
                    // The chooser is forced here so the user can pick an app even when a default
                    // handler exists.
                    2 -> view(act, item, chooser = true)
                }
            }.show()
    }

    /** "Open as…" — the escape hatch for files no app claims. */
    fun openAs(act: AppCompatActivity, item: FileItem) {
        // labels and mimes pair up by index; Text is handled by the in-app editor, so its mime
        // entry is not read.
        val labels = arrayOf("Text", "Image", "Audio", "Video", "Other")
        val mimes = arrayOf("text/plain", "image/*", "audio/*", "video/*", "*/*")
        MaterialAlertDialogBuilder(act)
            .setTitle("Open as")
            .setItems(labels) { _, pick ->
                if (pick == 0) act.startActivity(TextEditorActivity.intent(act, item.path))
                else view(act, item, mime = mimes[pick], chooser = true)
            }.show()
    }

    fun view(act: AppCompatActivity, item: FileItem, mime: String? = null, chooser: Boolean = false) {
        FileOps.localCopies(act, listOf(item)) { files ->
            val f = files.firstOrNull() ?: return@localCopies
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri(act, f), mime ?: FileTypes.mime(f.name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            try {
                act.startActivity(if (chooser) Intent.createChooser(intent, "Open with") else intent)
            } catch (_: ActivityNotFoundException) {
                // The fallback dialog offers Open as, which can retry with a forced MIME type.
                MaterialAlertDialogBuilder(act)
                    .setTitle("No app can open this")
                    .setMessage("There's no app on this phone for this kind of file.")
                    .setPositiveButton("Open as…") { _, _ -> openAs(act, item) }
                    .setNegativeButton("Close", null).show()
            }
        }
    }

    private fun install(act: AppCompatActivity, f: File) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri(act, f), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try { act.startActivity(intent) }
        catch (_: ActivityNotFoundException) { Toast.makeText(act, "Can't install apps on this phone", Toast.LENGTH_LONG).show() }
    }

    fun share(act: AppCompatActivity, items: List<FileItem>) {
        // Folders are dropped silently when mixed with files; only a selection of nothing but
        // folders shows the toast.
        val onlyFiles = items.filter { !it.isDir }
        if (onlyFiles.isEmpty()) {
            Toast.makeText(act, "Folders can't be shared. Compress them to a ZIP first.", Toast.LENGTH_LONG).show()
            return
        }
        FileOps.localCopies(act, onlyFiles) { files ->
            val uris = files.map { uri(act, it) }
            val mimes = files.map { FileTypes.mime(it.name) }.distinct()
            val type = if (mimes.size == 1) mimes[0]
            else mimes.map { it.substringBefore('/') }.distinct().singleOrNull()?.let { "$it/*" } ?: "*/*"
            // A single file uses ACTION_SEND with one stream, several use ACTION_SEND_MULTIPLE
            // with a list.
            val intent =
                if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            intent.type = type
            // put every URI into the ClipData so the read grant covers all of them
            intent.clipData = ClipData.newRawUri(null, uris[0]).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser always appears for sharing, even when only one target app exists.
            act.startActivity(Intent.createChooser(intent, "Share"))
        }
    }
}
