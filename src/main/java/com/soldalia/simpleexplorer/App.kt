package com.soldalia.simpleexplorer

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import com.soldalia.simpleexplorer.core.MediaLibrary
import com.soldalia.simpleexplorer.ui.MediaThumbFetcher
import java.io.File

class App : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Set before MediaLibrary.watch so code reached from there can read App.instance; reading
        // it any earlier throws UninitializedPropertyAccessException.
        instance = this
        // Start watching the media library as soon as the app is created.
        MediaLibrary.watch(this)
    }

    // Coil loads File data through MediaThumbFetcher and decodes video frames.
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                // Registered for File data only, so other data types keep Coil's default fetchers.
                add(MediaThumbFetcher.Factory(), File::class.java)
                add(VideoFrameDecoder.Factory())
            }
            .crossfade(true)
            .build()
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
