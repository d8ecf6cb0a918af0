/*
 * Factory screens each File request and builds a fetcher only for image or video kinds that have a
 * pixel width; fetch() then looks up the MediaStore URI and wraps the bitmap the resolver returns.
 */
package com.soldalia.simpleexplorer.ui

import android.graphics.drawable.BitmapDrawable
import android.util.Size

import coil.ImageLoader
import coil.decode.DataSource
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.request.Options
import coil.size.Dimension

import com.soldalia.simpleexplorer.App
import com.soldalia.simpleexplorer.core.FileKind
import com.soldalia.simpleexplorer.core.FileTypes
import com.soldalia.simpleexplorer.core.MediaLibrary

import java.io.File

/**
 * Coil fetcher that loads small image and video thumbnails through
 * ContentResolver.loadThumbnail(). Returns null for requests wider than 512 px
 * and for files MediaStore has no entry for.
 */
class MediaThumbFetcher(
    private val file: File,
    private val video: Boolean,
    private val px: Int,
    private val options: Options,
) : Fetcher {

    /**
     * Returning null from create lets Coil hand the request to its other fetchers, so every
     * rejected case here falls back to ordinary decoding.
     */
    class Factory : Fetcher.Factory<File> {
        override fun create(data: File, options: Options, imageLoader: ImageLoader): Fetcher? {
            val kind = FileTypes.kind(data.name)
            if (kind != FileKind.IMAGE && kind != FileKind.VIDEO) return null
            // A width that is undefined or not given in pixels yields null, because the thumbnail
            // call needs a concrete size.
            val size = options.size.width as? Dimension.Pixels ?: return null
            if (size.px > 512) return null
            return MediaThumbFetcher(data, kind == FileKind.VIDEO, size.px, options)
        }
    }

    override suspend fun fetch(): FetchResult? {
        // The video flag is passed so the path is looked up among videos or images; a path with no
        // media entry ends the fetch with null.
        val uri = MediaLibrary.mediaUri(file.absolutePath, video) ?: return null
        val bmp = try {
            // The single width is used for both sides, so a 256 px request asks for a 256×256
            // thumbnail.
            App.instance.contentResolver.loadThumbnail(uri, Size(px, px), null)
        } catch (_: Exception) {
            return null  // no thumbnail available
        }
        // The true flag marks the drawable as sampled, smaller than the source, and DISK reports
        // where the data came from.
        return DrawableResult(BitmapDrawable(options.context.resources, bmp), true, DataSource.DISK)
    }
}
