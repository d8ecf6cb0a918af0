/*
 * Builds the home screen into a caller-supplied LinearLayout: a Storage section with one row per
 * volume, a Library grid of shortcut tiles, and a closing hint line. Every row and tile opens its
 * Location through the pane when tapped. Storage usage and tile counts are computed on the IO
 * dispatcher inside the activity's lifecycleScope and written back afterwards, so the layout
 * appears immediately and the numbers fill in later.
 */
package com.soldalia.simpleexplorer.ui

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.soldalia.simpleexplorer.R
import com.soldalia.simpleexplorer.core.Category
import com.soldalia.simpleexplorer.core.Format
import com.soldalia.simpleexplorer.core.MediaLibrary
import com.soldalia.simpleexplorer.core.RecycleBin
import com.soldalia.simpleexplorer.core.Storage
import com.soldalia.simpleexplorer.databinding.ItemHomeTileBinding
import com.soldalia.simpleexplorer.databinding.ItemStorageBinding
import com.soldalia.simpleexplorer.vfs.ServerStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The landing page: storage volumes + quick-access tiles with counts. */
object HomePage {

    fun build(pane: Pane, root: LinearLayout) {
        val act = pane.act
        // Clearing first lets build be called again to rebuild the page without duplicating rows.
        root.removeAllViews()
        val inf = LayoutInflater.from(act)

        // Storage
        root.addView(section(pane, "Storage"))
        for (v in Storage.volumes()) {
            val b = ItemStorageBinding.inflate(inf, root, false)
            b.name.text = v.label
            b.icon.setImageResource(
                when {
                    v.primary -> R.drawable.ic_phone
                    v.usb -> R.drawable.ic_usb
                    else -> R.drawable.ic_sd
                }
            )
            b.root.setOnClickListener { pane.open(Location.Dir(v.path)) }
            root.addView(b.root)
            // Volumes needing permission skip the stat call entirely and show a tap prompt instead
            // of a usage bar.
            if (v.needsPermission) {
                b.bar.visibility = View.GONE
                b.usage.text = "Tap to open"
            } else {
                act.lifecycleScope.launch {
                    // The stat is read off the main thread and destructured into total and free.
                    val (total, free) = withContext(Dispatchers.IO) { v.stat }
                    // A zero total leaves the bar and usage text untouched and avoids dividing by
                    // zero.
                    if (total > 0) {
                        // Multiplying before dividing keeps the integer percentage exact enough,
                        // e.g. total 64 and free 8 give 56 * 100 / 64 = 87, drawn in the primary
                        // colour; 90 or more switches to the danger colour.
                        val used = (total - free) * 100 / total
                        b.bar.progress = used.toInt()
                        b.usage.text = "${Format.size(free)} free of ${Format.size(total)}"
                        b.bar.setIndicatorColor(
                            ContextCompat.getColor(act, if (used >= 90) R.color.danger else R.color.primary)
                        )
                    }
                }
            }
        }

        // Tiles
        root.addView(section(pane, "Library"))
        // Each tile's lambda is only a recipe for its count; it runs later on the IO dispatcher.
        // The Downloads tile counts names not starting with a dot and shows 0 when the directory
        // cannot be listed.
        val tiles = listOf(
            Tile("Images", R.drawable.ic_image, 0xFF43A047.toInt(), Location.Library(Category.IMAGES)) {
                // The Images tile counts albums rather than images, using the singular only for
                // exactly one.
                val albums = MediaLibrary.albums().size
                "$albums album${if (albums == 1) "" else "s"}"
            },
            Tile("Music", R.drawable.ic_audio, 0xFF8E24AA.toInt(), Location.Library(Category.MUSIC)) {
                MediaLibrary.count(Category.MUSIC).toString()
            },
            Tile("Videos", R.drawable.ic_video, 0xFFE53935.toInt(), Location.Library(Category.VIDEOS)) {
                MediaLibrary.count(Category.VIDEOS).toString()
            },
            Tile("Documents", R.drawable.ic_doc, 0xFF1E88E5.toInt(), Location.Library(Category.DOCUMENTS)) {
                MediaLibrary.count(Category.DOCUMENTS).toString()
            },
            Tile("Apps", R.drawable.ic_android, 0xFF7CB342.toInt(), Location.Library(Category.APPS)) {
                MediaLibrary.count(Category.APPS).toString()
            },
            Tile("Downloads", R.drawable.ic_download, 0xFF00897B.toInt(), Location.Dir(Storage.downloads)) {
                (File(Storage.downloads).list()?.count { !it.startsWith(".") } ?: 0).toString()
            },
            Tile("Network", R.drawable.ic_lan, 0xFF3949AB.toInt(), Location.Network) {
                "${ServerStore.all().size} saved"
            },
            Tile("Recycle Bin", R.drawable.ic_delete, 0xFF757575.toInt(), Location.Bin) {
                RecycleBin.entries().size.toString()
            },
        )
        val grid = GridLayout(act).apply {
            // The column count comes from a resource, so it can differ between configurations.
            columnCount = act.resources.getInteger(R.integer.home_columns)
            useDefaultMargins = false
        }
        for (t in tiles) {
            val b = ItemHomeTileBinding.inflate(inf, grid, false)
            b.label.text = t.label
            b.icon.setImageResource(t.icon)
            b.icon.backgroundTintList = ColorStateList.valueOf(t.color)
            // The count stays blank until its background query finishes.
            b.count.text = ""
            b.root.setOnClickListener { pane.open(t.loc) }
            // Width 0 with a column weight of 1 makes every column share the grid width equally.
            grid.addView(
                b.root,
                GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                ).apply { width = 0 }
            )
            t.count?.let { q ->
                act.lifecycleScope.launch {
                    // Any exception from the count lambda is swallowed and shown as empty text
                    // rather than crashing the page.
                    b.count.text = withContext(Dispatchers.IO) { runCatching { q() }.getOrDefault("") }
                }
            }
        }
        root.addView(grid)

        root.addView(TextView(act).apply {
            text = "Tip: long-press any file to select it. Then copy, move, delete or share."
            setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_hint))
            setTextColor(ContextCompat.getColor(act, R.color.text_secondary))
            setPadding(Dialogs.dp(act, 8), Dialogs.dp(act, 20), Dialogs.dp(act, 8), Dialogs.dp(act, 8))
        })
    }

    /**
     * Produces the bold, primary-coloured heading placed above each section.
     */
    fun section(pane: Pane, title: String): TextView =
        TextView(pane.act).apply {
            text = title
            setTextSize(TypedValue.COMPLEX_UNIT_PX, pane.act.resources.getDimension(R.dimen.text_section))
            setTextColor(ContextCompat.getColor(pane.act, R.color.primary))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(Dialogs.dp(pane.act, 8), Dialogs.dp(pane.act, 16), Dialogs.dp(pane.act, 8), Dialogs.dp(pane.act, 8))
        }

    /**
     * Holds one tile's label, icon, tint, destination and optional count lambda; a null count
     * means no background query is launched.
     */
    private class Tile(
        val label: String,
        val icon: Int,
        val color: Int,
        val loc: Location,
        val count: (() -> String)?,
    )
}
