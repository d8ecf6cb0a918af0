package com.soldalia.simpleexplorer.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import com.soldalia.simpleexplorer.R
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.FileKind
import com.soldalia.simpleexplorer.core.FileTypes
import com.soldalia.simpleexplorer.core.Format
import com.soldalia.simpleexplorer.core.Prefs
import com.soldalia.simpleexplorer.vfs.UsbVfs
import java.io.File

class FileAdapter(
    private val onClick: (FileItem) -> Unit,
    private val onLongClick: (FileItem) -> Unit,
) : RecyclerView.Adapter<FileAdapter.Holder>() {

    var items: List<FileItem> = emptyList(); private set
    /**
     * Selection is keyed by path, so it survives submit() with new item objects for the same
     * files.
     */
    val selected = LinkedHashSet<String>()
    var selecting = false

    /** Grid instead of a list. */
    var grid = false
        set(v) { if (field != v) { field = v; notifyDataSetChanged() } }

    /** Grid cell size in px. */
    var cellPx = 0
        set(v) { if (field != v) { field = v; notifyItemRangeChanged(0, itemCount) } }

    fun submit(list: List<FileItem>) {
        items = list
        // Drops selected paths that are no longer listed; the selecting flag is left unchanged.
        selected.retainAll(list.map { it.path }.toSet())
        notifyDataSetChanged()
    }

    fun selectedItems(): List<FileItem> = items.filter { it.path in selected }

    fun toggle(item: FileItem) {
        // add() returns false when the path is already selected, so a second toggle deselects it.
        if (!selected.add(item.path)) selected.remove(item.path)
        // indexOf uses equality. An item missing from the current list changes the selection
        // without a redraw.
        val index = items.indexOf(item)
        if (index >= 0) notifyItemChanged(index)
    }

    fun selectAll() { selecting = true; selected += items.map { it.path }; notifyDataSetChanged() }
    fun clearSelection() { selecting = false; selected.clear(); notifyDataSetChanged() }

    /**
     * The view type follows grid, so switching modes inflates the other layout instead of reusing
     * holders.
     */
    override fun getItemViewType(position: Int): Int = if (grid) 1 else 0
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == 1) R.layout.item_file_grid else R.layout.item_file
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val f = items[position]
        h.name.text = f.name
        val dp = h.itemView.resources.displayMetrics.density
        // For example, cellPx 228 at density 3 gives 76dp, which is just enough for non-media
        // names.
        val cellDp = cellPx / dp
        val kind = FileTypes.kind(f)
        // In grid mode photos and videos follow the photo-names setting;
        // other files show their name once the cell is at least 76dp wide.
        val media = kind == FileKind.IMAGE || kind == FileKind.VIDEO
        val nameShown = !grid || if (media) Prefs.showPhotoNames else cellDp >= 76f
        h.name.visibility = if (nameShown) View.VISIBLE else View.GONE
        // In grid mode details are only shown under a visible name and only
        // when the item has an extra detail.
        h.details?.text = if (grid && f.extra == null) "" else Format.details(f)
        h.details?.visibility = if (grid && (!nameShown || f.extra == null)) View.GONE else View.VISIBLE
        val sel = f.path in selected
        h.check.visibility = if (sel) View.VISIBLE else View.GONE
        h.itemView.isActivated = sel
        // Grid icons are sized to the cell; list icons use the fixed list size.
        bindIcon(h.icon, f,
            if (grid) cellPx else h.itemView.resources.getDimensionPixelSize(R.dimen.list_icon),
            grid = grid)
        h.itemView.alpha = if (f.hidden) 0.6f else 1f
        // Listeners are set again on every bind so a recycled holder reports its current item.
        h.itemView.setOnClickListener { onClick(f) }
        h.itemView.setOnLongClickListener { onLongClick(f); true }
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.icon)
        val name: TextView = v.findViewById(R.id.name)
        val details: TextView? = v.findViewById(R.id.details)
        val check: View = v.findViewById(R.id.check)
    }

    companion object {
        /** Shows a thumbnail in [icon] for local images and videos and for
         *  USB images, otherwise the kind's tinted icon. [sizePx] bounds the
         *  decoded size; the icon padding is 20% of it in [grid] mode and
         *  10% in list mode. */
        fun bindIcon(icon: ImageView, item: FileItem, sizePx: Int, grid: Boolean) {
            val kind = FileTypes.kind(item)
            // Cancels any request still running for a recycled view so an old thumbnail can't land
            // on it.
            CoilUtils.dispose(icon)
            val thumb = item.thumbPath ?: if (item.isLocal && (kind == FileKind.IMAGE || kind == FileKind.VIDEO)) item.path else null
            // USB images are previewed through their document URI.
            val usbImage = thumb == null && kind == FileKind.IMAGE && item.path.startsWith("usb://")
            // If the document URI can't be built, the kind icon is shown instead.
            val usbUri = if (usbImage) runCatching { UsbVfs.docUri(item.path) }.getOrNull() else null
            // For example, a 200px grid cell gets 40px padding, and a 120px list icon gets 12px.
            val pad = (sizePx * if (grid) 0.20f else 0.10f).toInt()
            if (thumb == null && usbUri == null) {
                icon.setPadding(pad, pad, pad, pad)
                icon.scaleType = ImageView.ScaleType.FIT_CENTER
                icon.setImageResource(FileTypes.icon(kind))
                icon.imageTintList = ColorStateList.valueOf(FileTypes.tint(kind))
            } else {
                // Resets the padding and tint that may be left over from an earlier icon bind of
                // this view.
                icon.setPadding(0, 0, 0, 0)
                icon.imageTintList = null
                icon.scaleType = ImageView.ScaleType.CENTER_CROP
                // usbUri is non-null here whenever thumb is null.
                val data: Any = thumb?.let { File(it) } ?: usbUri!!
                // On error the kind icon is shown, so the listener restores icon padding, fit and
                // tint. The size is clamped to 96..1080, so cellPx 0 still requests 96.
                Coil.imageLoader(icon.context).enqueue(
                    ImageRequest.Builder(icon.context).data(data).target(icon)
                        .size(sizePx.coerceIn(96, 1080))
                        .placeholder(R.drawable.thumb_placeholder).error(FileTypes.icon(kind))
                        .listener(onError = { _, _ ->
                            icon.setPadding(pad, pad, pad, pad)
                            icon.scaleType = ImageView.ScaleType.FIT_CENTER
                            icon.imageTintList = ColorStateList.valueOf(FileTypes.tint(kind))
                        }).build(),
                )
            }
        }
    }
}
