/*
 * Shows a list of image file paths as swipeable full-screen pages, with a title, position count
 * and actions for the page on screen. The launching Intent, built by the companion's intent(),
 * supplies the path list, the start index and a read-only flag. The inner adapter reads the
 * activity's shared paths list, so the pager position indexes straight into it. Title, share,
 * info, open-with and delete all resolve the current file through that position. Delete shrinks
 * the list before telling the adapter, which keeps both counts in step. Tapping a page hides or
 * shows the toolbar, bottom bar and system bars together.
 */
package com.soldalia.simpleexplorer.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.request.ImageRequest
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.FileTypes
import com.soldalia.simpleexplorer.core.Format
import com.soldalia.simpleexplorer.core.MediaScan
import com.soldalia.simpleexplorer.core.Prefs
import com.soldalia.simpleexplorer.core.RecycleBin
import com.soldalia.simpleexplorer.databinding.ActivityImageViewerBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen image viewer: swipe through the given paths, share, delete,
 * show info or open with another app. jpg, jpeg, png and webp decode through
 * SubsamplingScaleImageView for tiled zooming; other types load through Coil.
 */
class ImageViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityImageViewerBinding
    /**
     * Page order matches list order; only a confirmed delete changes the list after onCreate fills
     * it.
     */
    private val paths = ArrayList<String>()
    private var readOnly = false
    /**
     * Starts true because the bars are showing at launch; toggleChrome is the only place it flips.
     */
    private var chromeVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        edgeToEdge(true)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.appBar.padForSystemBars(true, false)
        binding.bottomBar.padForSystemBars(false, true)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // orEmpty turns a missing extra into an empty list, which the check below handles.
        paths += intent.getStringArrayListExtra(EXTRA_PATHS).orEmpty()
        readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false)
        // Finishing before the adapter is set means no later code indexes an empty list at
        // startup.
        if (paths.isEmpty()) {
            finish()
            return
        }

        binding.pager.adapter = PhotoAdapter()
        // Keeps one neighbouring page bound on each side, so an image is already loading before it
        // is swiped in.
        binding.pager.offscreenPageLimit = 1
        // Clamps the requested start index. For example, a start of 7 with 5 paths opens index 4,
        // and -1 opens index 0; false skips the scroll animation.
        binding.pager.setCurrentItem(
            intent.getIntExtra(EXTRA_START, 0).coerceIn(0, paths.size - 1), false,
        )
        // The callback is registered after the initial setCurrentItem, so that first selection is
        // not reported and updateTitle is called directly below.
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateTitle()
        })
        updateTitle()

        binding.share.setOnClickListener { Opener.share(this, listOf(currentItem())) }
        binding.delete.setOnClickListener { deleteCurrent() }
        // Read-only mode hides only delete; share, info and open-with stay available.
        binding.delete.visibility = if (readOnly) View.GONE else View.VISIBLE
        binding.info.setOnClickListener { info() }
        binding.openWith.setOnClickListener {
            Opener.view(this, currentItem(), "image/*", true)
        }
    }

    private fun currentFile(): File = File(paths[binding.pager.currentItem])

    /**
     * Size and date are read from disk on each call, so they reflect the file as it is now.
     */
    private fun currentItem(): FileItem = currentFile().let { f ->
        FileItem(f.name, f.absolutePath, false, f.length(), f.lastModified())
    }

    private fun updateTitle() {
        // Returns early on an empty list, so paths[currentItem] is never reached for it.
        if (paths.isEmpty()) return
        supportActionBar?.title = currentFile().name
        supportActionBar?.subtitle = "${binding.pager.currentItem + 1} of ${paths.size}"
    }

    fun toggleChrome() {
        chromeVisible = !chromeVisible
        binding.appBar.visibility = if (chromeVisible) View.VISIBLE else View.GONE
        binding.bottomBar.visibility = if (chromeVisible) View.VISIBLE else View.GONE
        // Immersive: the system bars hide and show along with the app's own bars.
        val c = WindowCompat.getInsetsController(window, window.decorView)
        if (chromeVisible) {
            c.show(WindowInsetsCompat.Type.systemBars())
        } else {
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            c.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun deleteCurrent() {
        val f = currentFile()
        // Decided once when the dialog opens, so the message shown and the action taken agree.
        val recycle = Prefs.useRecycleBin && RecycleBin.canTrash(f.absolutePath)
        MaterialAlertDialogBuilder(this)
            .setTitle("Delete this photo?")
            .setMessage(if (recycle) "You can get it back from the Recycle Bin." else "This can't be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // File.delete reports failure by returning false; error() turns that
                            // into an exception so the catch shows it.
                            if (recycle) RecycleBin.trash(f) else if (!f.delete()) error("Couldn't delete")
                        }
                        MediaScan.scan(listOf(f.absolutePath))
                        val pos = paths.indexOf(f.path)
                        // The deleted photo's position is looked up after the IO work, as a swipe
                        // may have moved the pager meanwhile, and the path is removed before
                        // notifyItemRemoved so the adapter's count already matches.
                        // If the delete throws, the list and pager stay as they were.
                        paths.removeAt(pos)
                        // When the last photo goes, the activity closes instead of notifying an
                        // empty adapter.
                        if (paths.isEmpty()) { finish(); return@launch }
                        binding.pager.adapter?.notifyItemRemoved(pos)
                        updateTitle()
                    } catch (e: Exception) { Dialogs.error(this@ImageViewerActivity, e) }
                }
            }
            .show()
    }

    private fun info() {
        val f = currentFile()
        // With inJustDecodeBounds only the header is read, so no bitmap is allocated and outWidth
        // and outHeight are filled in.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, opts)
        // A 4000 by 3000 image gives "4000 × 3000"; a file that can't be decoded leaves outWidth
        // non-positive, which shows "?".
        val dims = if (opts.outWidth > 0) "${opts.outWidth} × ${opts.outHeight}" else "?"
        MaterialAlertDialogBuilder(this)
            .setTitle(f.name)
            .setMessage(
                "Folder:  ${f.parent}\n" +
                "Size:  ${Format.size(f.length())}\n" +
                "Dimensions:  $dims\n" +
                "Date:  ${Format.date(f.lastModified())}",
            )
            .setPositiveButton("OK", null)
            .show()
    }

    private inner class PhotoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = paths.size
        /**
         * Type 0 gets the tiled view and type 1 a plain Coil ImageView. For example, "png" maps to
         * 0 and "gif" to 1, as matched against the extension FileTypes.ext returns.
         */
        override fun getItemViewType(position: Int): Int {
            val ext = FileTypes.ext(paths[position])
            return if (ext in setOf("jpg", "jpeg", "png", "webp")) 0 else 1
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // ViewPager2 rejects pages that do not fill it.
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val view: View = if (viewType == 0) {
                FrameLayout(parent.context).also { root ->
                    // Coil preview underneath, tiled scaling view on top.
                    val preview = ImageView(root.context).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    val subs = SubsamplingScaleImageView(root.context).apply {
                        // Applies the EXIF rotation so camera photos appear upright.
                        orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
                        setDoubleTapZoomScale(2.5f)
                        // The minimum DPI caps how far the image can zoom in.
                        setMinimumDpi(80)
                        // The click goes on the tiled view because it sits above the preview and
                        // receives the taps.
                        setOnClickListener { toggleChrome() }
                    }
                    root.addView(preview, lp)
                    root.addView(subs, lp)
                }
            } else {
                ImageView(parent.context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setOnClickListener { toggleChrome() }
                }
            }
            // The outer page also needs MATCH_PARENT, not just its children.
            view.layoutParams = lp
            // No fields are kept in the holder; binding finds the children by index.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val file = File(paths[position])
            when (val v = holder.itemView) {
                is FrameLayout -> {
                    // Indexes 0 and 1 rely on the order of the addView calls in
                    // onCreateViewHolder.
                    val preview = v.getChildAt(0) as ImageView
                    val subs = v.getChildAt(1) as SubsamplingScaleImageView
                    // A recycled holder may still have its preview hidden from the previous image,
                    // so it is shown again here.
                    preview.visibility = View.VISIBLE
                    // Downscaled preview shown until the tiled image is ready.
                    Coil.imageLoader(preview.context).enqueue(
                        ImageRequest.Builder(preview.context).data(file).target(preview)
                            .size(512).crossfade(false).build(),
                    )
                    // Hide the preview once the tiled image has loaded.
                    subs.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
                        override fun onImageLoaded() { preview.visibility = View.GONE }
                    })
                    // The listener is set before setImage so the load event for this file reaches
                    // it.
                    subs.setImage(ImageSource.uri(Uri.fromFile(file)))
                }
                is ImageView -> Coil.imageLoader(v.context).enqueue(
                    ImageRequest.Builder(v.context).data(file).target(v).build(),
                )
            }
        }

        /**
         * Frees the tiled view's bitmaps when a page leaves; the next bind reloads through
         * setImage.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            val v = holder.itemView
            if (v is FrameLayout) {
                (v.getChildAt(1) as? SubsamplingScaleImageView)?.recycle()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> { finish(); true }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * No menu resource is inflated; returning true keeps the options menu enabled.
     */
    override fun onCreateOptionsMenu(menu: Menu) = true

    companion object {
        private const val EXTRA_PATHS = "paths"
        private const val EXTRA_START = "start"
        private const val EXTRA_READ_ONLY = "readOnly"

        /**
         * The extra keys are private, so this builder is the way to make an Intent that onCreate
         * can read.
         */
        fun intent(ctx: Context, paths: ArrayList<String>, start: Int, readOnly: Boolean) =
            Intent(ctx, ImageViewerActivity::class.java)
                .putStringArrayListExtra(EXTRA_PATHS, paths)
                .putExtra(EXTRA_START, start)
                .putExtra(EXTRA_READ_ONLY, readOnly)
    }
}
