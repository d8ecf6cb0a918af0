/*
 * Turns a Location into either a built page (Home, Network) or a loaded, sorted file list, and
 * keeps a capped back history and per-location scroll positions. Navigation through open, onBack
 * and resetTo always ends in show. show sets the location, clears the selection, redraws the bars
 * and breadcrumbs and notifies the activity. It then either builds the special page or starts a
 * cancellable PaneLoadAction. Selection state lives in FileAdapter, and every change rebuilds the
 * action bar, while the shared Clipboard decides whether the paste bar shows. Layout switches
 * between list and grid per folder or by default, and a pinch gesture changes the column count in
 * discrete steps. File actions run through FileOps, VfsRegistry and RecycleBin off the main thread
 * and finish by calling the activity's reloadAll.
 */
package com.soldalia.simpleexplorer.ui

import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldalia.simpleexplorer.R
import com.soldalia.simpleexplorer.core.Category
import com.soldalia.simpleexplorer.core.Clipboard
import com.soldalia.simpleexplorer.core.FileItem
import com.soldalia.simpleexplorer.core.FileKind
import com.soldalia.simpleexplorer.core.FileTypes
import com.soldalia.simpleexplorer.core.Format
import com.soldalia.simpleexplorer.core.MediaLibrary
import com.soldalia.simpleexplorer.core.MediaScan
import com.soldalia.simpleexplorer.core.Paths
import com.soldalia.simpleexplorer.core.Prefs
import com.soldalia.simpleexplorer.core.RecycleBin
import com.soldalia.simpleexplorer.core.Storage
import com.soldalia.simpleexplorer.databinding.PaneBinding
import com.soldalia.simpleexplorer.ops.FileOps
import com.soldalia.simpleexplorer.ops.pasteItems
import com.soldalia.simpleexplorer.vfs.UsbAccess
import com.soldalia.simpleexplorer.vfs.VfsRegistry
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One browsing pane: breadcrumbs, list/grid, selection action bar and paste bar.
 */
class Pane(val act: MainActivity, start: Location) {

    /**
     * Inflated from the activity's context; every view this pane touches is reached through this
     * binding.
     */
    val b: PaneBinding = PaneBinding.inflate(LayoutInflater.from(act))

    /**
     * Assigned in show, and also in toggleGrid, which swaps in a copy carrying a per-folder grid
     * choice without navigating.
     */
    var location: Location = start
        private set

    /**
     * Back stack of previous locations; open trims it to the newest 100 entries.
     */
    private val history = ArrayDeque<Location>()
    /**
     * Taps and long presses from rows are routed back into onItemClick and onItemLongClick here.
     */
    internal val adapter = FileAdapter(::onItemClick, ::onItemLongClick)
    /**
     * The current listing; isPhotoFolder reads it, and Opener.open receives it alongside the
     * tapped item.
     */
    internal var items: List<FileItem> = emptyList()
    /**
     * Only one load runs at a time; load and the Home/Network branch of show cancel the previous
     * job so a late result cannot overwrite a newer location.
     */
    private var loadJob: Job? = null
    /**
     * First visible row per location, saved before leaving or reloading a location; keys compare
     * by Location equality, so a Dir with a different grid choice is a separate key.
     */
    internal val scrollMemory = HashMap<Location, Int>()

    /**
     * A Dir at its top level (no parent) shows the top label instead of a plain name.
     */
    val title: String get() = when (val loc = location) {
        Location.Home -> "Home"
        is Location.Dir -> if (Paths.parent(loc.path) == null) Paths.topLabel(loc.path) else Paths.name(loc.path)
        is Location.Library -> loc.cat.title
        Location.Network -> "Network"
        Location.Bin -> "Recycle Bin"
        is Location.Search -> "Search: ${loc.query}"
    }

    val selecting get() = adapter.selecting
    val selectedCount get() = adapter.selected.size
    val currentDir: String? get() = (location as? Location.Dir)?.path

    /**
     * Pixels per dp, used to convert between RecyclerView pixel widths and dp sizes.
     */
    private val density get() = act.resources.displayMetrics.density

    /**
     * The adapter must be attached before show(start), because show submits items and starts the
     * first load.
     */
    init {
        b.list.adapter = adapter
        b.list.setHasFixedSize(true)
        b.swipe.setColorSchemeColors(ContextCompat.getColor(act, R.color.primary))
        b.swipe.setOnRefreshListener { reload() }
        b.pasteCancel.setOnClickListener { Clipboard.clear(); act.refreshPasteBars() }
        b.pasteButton.setOnClickListener { paste() }
        setupPinch()
        show(start)
    }

    // ---- navigation ----

    fun open(loc: Location) {
        // USB paths need access granted before they can be listed.
        if (loc is Location.Dir && loc.path.startsWith("usb://")) {
            // The server id is needed both for the remembered entry point and for the access
            // request.
            val id = Paths.serverId(loc.path)
            // A null top means no granted access for this path yet.
            if (UsbAccess.topFor(loc.path) == null) {
                // A remembered entry point for the device root opens directly.
                val entry = UsbAccess.entryPath(id)
                // Only the bare device root (with or without trailing slash) is redirected to the
                // entry point; deeper USB paths fall through to the access request.
                if (entry != null && loc.path.trimEnd('/') == "usb://$id") {
                    open(Location.Dir(entry)); return
                }
                // After the grant, the callback opens the entry point if one has been remembered;
                // otherwise nothing is opened.
                act.requestUsbAccess(id) {
                    UsbAccess.entryPath(id)?.let { open(Location.Dir(it)) }
                }
                return
            }
        }
        // Reopening the current location refreshes it instead of pushing a duplicate history
        // entry.
        if (loc == location) { reload(); return }
        rememberScroll()
        history.addLast(location)
        // E.g. the 101st push drops the oldest location, so back can go at most 100 steps.
        if (history.size > 100) history.removeFirst()
        show(loc)
    }

    /**
     * Returns true when the back press was consumed: first it ends selection mode, then it pops
     * history; false lets the caller handle an empty history.
     */
    fun onBack(): Boolean {
        if (adapter.selecting) { clearSelection(); return true }
        val prev = history.removeLastOrNull() ?: return false
        rememberScroll()
        show(prev)
        return true
    }

    private fun rememberScroll() {
        // GridLayoutManager extends LinearLayoutManager, so this covers list and grid; before a
        // layout manager is set nothing is stored.
        val lm = b.list.layoutManager as? LinearLayoutManager ?: return
        scrollMemory[location] = lm.findFirstVisibleItemPosition()
    }

    private fun show(loc: Location) {
        // Set first, because updateBars, renderCrumbs and the activity callback all read location.
        location = loc
        adapter.clearSelection()
        updateBars()
        renderCrumbs()
        act.onPaneChanged(this)
        if (loc != Location.Home && loc != Location.Network) {
            b.special.visibility = View.GONE
            b.swipe.visibility = View.VISIBLE
            // Clears the old rows immediately so the previous folder is not shown while the new
            // one loads.
            adapter.submit(emptyList())
            load(restoreScroll = true)
            return
        }
        // Home and Network are built into the special container.
        loadJob?.cancel()
        b.swipe.visibility = View.GONE
        b.empty.visibility = View.GONE
        b.loading.visibility = View.GONE
        b.special.visibility = View.VISIBLE
        b.special.scrollTo(0, 0)
        if (loc == Location.Home) HomePage.build(this, b.specialContent)
        else NetworkPage.build(this, b.specialContent)
    }

    fun reload() {
        // Home and Network are rebuilt from scratch rather than loaded.
        if (location == Location.Home) { HomePage.build(this, b.specialContent); return }
        if (location == Location.Network) { NetworkPage.build(this, b.specialContent); return }
        rememberScroll()
        load(restoreScroll = true)
    }

    /** List contents for the given location; empty for locations without a listing. */
    internal suspend fun fetch(loc: Location): List<FileItem> = when (loc) {
        is Location.Dir -> Prefs.sort(VfsRegistry.of(loc.path).list(loc.path))
        is Location.Library -> if (loc.cat == Category.IMAGES) MediaLibrary.albums()
                               else MediaLibrary.files(loc.cat)
        Location.Bin -> RecycleBin.entries().sortedByDescending { it.deletedAt }
            .map(RecycleBin::toItem)
        is Location.Search ->
            Prefs.sort(search(loc.root, loc.query.lowercase()))
        else -> emptyList()
    }

    /**
     * Depth-first name search below root, matching the already-lowercased query as a substring of
     * lowercased names.
     */
    private suspend fun search(root: String, q: String): List<FileItem> {
        val out = ArrayList<FileItem>()
        val vfs = VfsRegistry.of(root)
        suspend fun walk(dir: String, depth: Int) {
            // The 2000 limit is checked once per directory visit, so a single directory can push
            // the result past it; depth stops at 30 levels below root.
            if (out.size >= 2000 || depth > 30) return
            coroutineContext.ensureActive()   // a cancelled load stops this scan
            // A directory that fails to list is skipped and the search goes on with its siblings.
            val kids = try { vfs.list(dir) } catch (_: Exception) { return }
            for (f in kids) {
                // Hidden entries are neither matched nor descended into unless hidden files are
                // shown.
                if (f.hidden && !Prefs.showHidden) continue
                if (f.name.lowercase().contains(q)) out.add(f)
                // The parent folder of the recycle bin directory is not descended into, so binned
                // files are kept out of search results.
                if (f.isDir && f.path != RecycleBin.dir.parent) walk(f.path, depth + 1)
            }
        }
        walk(root, 0)
        return out
    }

    private fun load(restoreScroll: Boolean) {
        loadJob?.cancel()
        // Captured so the action works on the location that was current when the load started.
        val loc = location
        b.empty.visibility = View.GONE
        // During pull-to-refresh the swipe indicator is already showing, so the centre spinner
        // stays hidden.
        if (!b.swipe.isRefreshing) b.loading.visibility = View.VISIBLE
        loadJob = act.lifecycleScope.launch { PaneLoadAction(loc, this@Pane, restoreScroll).run() }
    }

    // ---- layout: list or grid, per-folder answer ----

    private fun useGrid(): Boolean {
        val loc = location
        return when {
            loc is Location.Library -> loc.cat == Category.IMAGES
            loc is Location.Dir -> loc.grid ?: (Prefs.grid || isPhotoFolder())
            else -> Prefs.grid
        }
    }

    /** At least four files, of which 60% or more are images or videos. */
    private fun isPhotoFolder(): Boolean {
        // Only non-directory entries count toward the threshold.
        val files = items.filter { !it.isDir }
        if (files.size < 4) return false
        val media = files.count {
            val k = FileTypes.kind(it); k == FileKind.IMAGE || k == FileKind.VIDEO
        }
        // Integer form of media/files >= 0.6: 3 media of 5 files gives 30 >= 30 (grid); 2 of 4
        // gives 20 >= 24 (no grid).
        return media * 10 >= files.size * 6
    }

    /**
     * Before the first layout the list width is 0, so the configured screen width stands in.
     */
    private fun listWidthDp(): Float =
        if (b.list.width > 0) b.list.width / density
        else act.resources.configuration.screenWidthDp.toFloat()

    /**
     * Columns are never narrower than 56dp, and at least two are allowed: a 360dp list allows up
     * to 6.
     */
    private fun maxSpan(): Int = (listWidthDp() / 56f).toInt().coerceAtLeast(2)

    /**
     * Uses the cell width saved by zooming, else the default dimension; e.g. 360dp / 90dp = 4
     * columns, clamped to 1..maxSpan.
     */
    private fun gridSpan(): Int {
        val cellDp = Prefs.gridCellDp.takeIf { it > 0 }
            ?: (act.resources.getDimension(R.dimen.grid_cell) / density)
        return (listWidthDp() / cellDp).roundToInt().coerceIn(1, maxSpan())
    }

    internal fun applyLayout() {
        val grid = useGrid()
        // List mode also uses a GridLayoutManager, with two columns once the screen is at least
        // 900dp wide.
        val span = if (grid) gridSpan()
                   else if (act.resources.configuration.screenWidthDp >= 900) 2 else 1

        val mgr = b.list.layoutManager as? GridLayoutManager
        // The manager is created once and then only its span count is changed, which keeps scroll
        // state.
        if (mgr == null) b.list.layoutManager = GridLayoutManager(act, span)
        else if (mgr.spanCount != span) mgr.spanCount = span

        adapter.grid = grid
        // Cell size in pixels: 360dp at density 3 over 4 columns gives 270px; list mode uses 0.
        adapter.cellPx = if (grid) (listWidthDp() * density / span).toInt() else 0
    }

    /** Changes the grid by one column step, keeping the first visible item in view. */
    private fun zoom(step: Int) {
        if (location == Location.Home || location == Location.Network) return
        if (!useGrid()) {
            // From the list, zooming in switches to the grid.
            if (step > 0) { toggleGrid(); act.invalidateOptionsMenu() }
            return
        }
        // Starts from the current span so each call moves exactly one column.
        val newSpan = gridSpan() + step
        if (newSpan < 1) {
            // Below one column, switch back to the list where a list is possible.
            val loc = location
            // The Images library and other non-listing locations (such as the bin) stay in grid at
            // one column.
            if (loc is Location.Dir || loc is Location.Search ||
                (loc is Location.Library && loc.cat != Category.IMAGES)) {
                toggleGrid(); act.invalidateOptionsMenu()
            }
            return
        }
        // Past the maximum the gesture does nothing, not even the haptic tick.
        if (newSpan > maxSpan()) return

        val mgr = b.list.layoutManager as? GridLayoutManager
        // Read before the span change, since re-laying out moves rows to new positions.
        val first = mgr?.findFirstVisibleItemPosition() ?: -1
        // Stored as a cell width so gridSpan yields newSpan again: 360dp / 72dp = 5.
        Prefs.gridCellDp = listWidthDp() / newSpan
        applyLayout()
        if (first >= 0) b.list.scrollToPosition(first)
        // Haptic tick, one per zoom step.
        b.list.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    private fun setupPinch() {
        val detector = ScaleGestureDetector(act,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Product of scale factors since the last step; reset at gesture start and after
                // each step, so one long pinch can produce several steps.
                private var acc = 1f
                override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                    acc = 1f; return true
                }
                override fun onScale(d: ScaleGestureDetector): Boolean {
                    // A large enough accumulated change counts as one discrete step.
                    acc *= d.scaleFactor
                    when {
                        // 1.3 and 0.77 (roughly 1/1.3) make spreading and pinching equally
                        // sensitive.
                        acc > 1.3f -> { zoom(-1); acc = 1f }   // spread → bigger
                        acc < 0.77f -> { zoom(+1); acc = 1f }  // pinch  → denser
                    }
                    return true
                }
            })
        b.list.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // The detector sees every event, both while intercepting and once the list owns
                // the gesture.
                detector.onTouchEvent(e)
                // Only multi-finger touches are taken from the rows, so single-finger taps and
                // scrolling reach the list and items unchanged.
                return e.pointerCount > 1
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                detector.onTouchEvent(e)
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    /** Toggles list/grid for this folder, or the default setting. */
    fun toggleGrid() {
        val loc = location
        if (loc is Location.Dir) {
            // A folder with its own choice, or a photo folder, flips just this folder;
            // otherwise the default flips.
            if (loc.grid != null || isPhotoFolder()) location = loc.copy(grid = !useGrid())
            else Prefs.grid = !Prefs.grid
        } else {
            Prefs.grid = !Prefs.grid
        }
        applyLayout()
    }
    val isGrid get() = useGrid()

    /**
     * Home and Network are rebuilt for the new configuration; lists relayout after a post so the
     * new width is measured first.
     */
    fun onConfigChanged() {
        if (location == Location.Home || location == Location.Network) {
            reload()
        } else {
            b.list.post { applyLayout() }
        }
        renderCrumbs()
    }

    // ---- breadcrumbs ----

    private fun renderCrumbs() {
        // Rebuilt from scratch on every show and on configuration change.
        val row = b.crumbs
        row.removeAllViews()
        // The home icon crumb is always first.
        addCrumb(null, R.drawable.ic_home) { open(Location.Home) }
        when (val loc = location) {
            is Location.Dir -> {
                // The storage root becomes one crumb and each following path segment becomes its
                // own crumb.
                val top = Paths.top(loc.path)
                addCrumb(Paths.topLabel(loc.path), null) { open(Location.Dir(top)) }
                var acc = top
                loc.path.removePrefix(top).split('/').filter { it.isNotEmpty() }.forEach { part ->
                    acc = Paths.child(acc, part)
                    // Copied into a val so each click lambda keeps its own path instead of the
                    // final value of acc.
                    val target = acc
                    addCrumb(part, null) { open(Location.Dir(target)) }
                }
            }
            Location.Home -> {}
            else -> addCrumb(title, null) { }
        }
        // Posted so scrolling happens after the new crumbs are measured, keeping the deepest crumb
        // in view.
        b.crumbScroll.post { b.crumbScroll.fullScroll(View.FOCUS_RIGHT) }
    }

    private fun addCrumb(text: String?, icon: Int?, onClick: () -> Unit) {
        val row = b.crumbs
        // A separator view goes before every crumb except the first, drawn 1.2 times the crumb
        // text size.
        if (row.childCount > 0) {
            row.addView(TextView(act).apply {
                this.text = ""
                setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_crumb) * 1.2f)
                setTextColor(ContextCompat.getColor(act, R.color.text_secondary))
                setPadding(Dialogs.dp(act, 2), 0, Dialogs.dp(act, 2), 0)
            })
        }
        val v = if (icon != null) ImageView(act).apply {
            setImageResource(icon)
            imageTintList = ContextCompat.getColorStateList(act, R.color.primary)
            val p = Dialogs.dp(act, 8); setPadding(p, p, p, p)
            // The icon crumb is square, 4dp smaller than the crumb row height.
            layoutParams = LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.crumb_height) - Dialogs.dp(act, 4),
                resources.getDimensionPixelSize(R.dimen.crumb_height) - Dialogs.dp(act, 4))
        } else TextView(act).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_crumb))
            setTextColor(ContextCompat.getColor(act, R.color.primary))
            val p = Dialogs.dp(act, 8); setPadding(p, p, p, p)
            gravity = Gravity.CENTER_VERTICAL
        }
        v.setBackgroundResource(R.drawable.ripple_rounded)
        v.setOnClickListener { onClick() }
        row.addView(v)
    }

    // ---- selection & actions ----

    internal fun onItemClick(item: FileItem) {
        // In selection mode a tap toggles the item; removing the last one leaves selection mode.
        if (adapter.selecting) {
            adapter.toggle(item)
            if (adapter.selected.isEmpty()) clearSelection() else selectionChanged()
            return
        }
        // Bin entries cannot be opened; a tap offers restore or permanent delete instead.
        if (location == Location.Bin) { binItemMenu(item); return }
        // Albums opened from the Images library force grid; other folders pass null and fall back
        // to the normal grid decision.
        if (item.isDir) open(Location.Dir(item.path, if (location == Location.Library(Category.IMAGES)) true else null))
        else Opener.open(act, item, items) { reloadAll() }
    }

    internal fun onItemLongClick(item: FileItem) {
        // In the album view a long press opens the album instead of starting selection.
        if (location == Location.Library(Category.IMAGES)) { open(Location.Dir(item.path, grid = true)); return }
        if (!adapter.selecting) adapter.selecting = true
        // Ensures the pressed item is selected without toggling it off when it already was.
        if (item.path !in adapter.selected) adapter.toggle(item)
        selectionChanged()
    }

    fun selectAll() {
        // Nothing happens for an empty list or in the album view.
        if (items.isNotEmpty() && location != Location.Library(Category.IMAGES)) {
            adapter.selectAll(); selectionChanged()
        }
    }

    fun clearSelection() {
        adapter.clearSelection()
        selectionChanged()
    }

    private fun selectionChanged() {
        updateBars()
        act.onPaneChanged(this)
    }

    fun updateBars() {
        val selecting = adapter.selecting
        b.actionBar.visibility = if (selecting) View.VISIBLE else View.GONE
        // The action bar is rebuilt on every change so its actions capture the current selection.
        if (selecting) buildActionBar()

        // Paste is offered only inside a folder, with something on the clipboard, and never during
        // selection.
        val showPaste = !Clipboard.isEmpty && location is Location.Dir && !selecting
        b.pasteBar.visibility = if (showPaste) View.VISIBLE else View.GONE
        if (showPaste) {
            val n = Clipboard.items.size
            b.pasteInfo.text = buildString {
                append(if (Clipboard.cut) "Move " else "Copy ")
                // E.g. a cut of three items reads Move 3 items here?; a single copied file is
                // named in quotes.
                if (n == 1) append("\"${Clipboard.items[0].name}\"") else append("$n items")
                append(" here?")
            }
        }
    }

    private fun buildActionBar() {
        b.actionBar.removeAllViews()
        val sel = adapter.selectedItems()
        val one = sel.size == 1

        // The bin offers only restore, permanent delete and select all.
        if (location == Location.Bin) {
            action(R.drawable.ic_restore, "Restore") { binRestore(sel) }
            action(R.drawable.ic_delete, "Delete forever") { binDeleteForever(sel) }
            action(R.drawable.ic_select_all, "Select all") { selectAll() }
            return
        }

        action(R.drawable.ic_copy, "Copy") { toClipboard(sel, cut = false) }
        action(R.drawable.ic_cut, "Cut") { toClipboard(sel, cut = true) }
        action(R.drawable.ic_delete, "Delete") {
            FileOps.delete(act, sel) { clearSelection(); reloadAll() }
        }
        // Rename stays visible but is dimmed and disabled unless exactly one item is selected.
        action(R.drawable.ic_edit, "Rename", enabled = one) { rename(sel[0]) }
        action(R.drawable.ic_more, "More") { moreMenu(it, sel) }
    }

    private fun action(icon: Int, label: String, enabled: Boolean = true, onClick: (View) -> Unit) {
        val v = LayoutInflater.from(act).inflate(R.layout.item_action, b.actionBar, false)
        v.findViewById<ImageView>(R.id.icon).setImageResource(icon)
        v.findViewById<TextView>(R.id.label).text = label
        v.isEnabled = enabled
        v.alpha = if (enabled) 1f else 0.35f
        v.setOnClickListener { onClick(it) }
        // Actions share the bar width equally; disabled ones are drawn at 35% opacity.
        b.actionBar.addView(v, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    }

    private fun toClipboard(sel: List<FileItem>, cut: Boolean) {
        Clipboard.set(sel, cut)
        // Selection is cleared so updateBars can show the paste bar in a folder view.
        clearSelection()
        act.refreshPasteBars()
        Toast.makeText(act, "Now open the folder you want and tap Paste", Toast.LENGTH_LONG).show()
    }

    private fun paste() {
        val dest = currentDir ?: return
        // Clipboard values are read before the operation, because its completion callback may
        // clear the clipboard.
        val sources = Clipboard.items
        val cut = Clipboard.cut
        FileOps.run(act, if (cut) "Moving" else "Copying", {
            // A move empties the clipboard afterwards; a copy keeps it so the same items can be
            // pasted again elsewhere.
            if (cut) Clipboard.clear()
            act.refreshPasteBars()
            reloadAll()
        }) { p -> pasteItems(act, sources, dest, cut, p) }
    }

    private fun rename(item: FileItem) {
        Dialogs.input(act, "Rename", "New name", item.name, !item.isDir) { newName ->
            if (newName != item.name) act.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { VfsRegistry.of(item.path).rename(item.path, newName) }
                } catch (e: Exception) { Dialogs.error(act, e) }
                // Runs after success or after the error dialog, so selection and listings refresh
                // either way.
                clearSelection(); reloadAll()
            }
        }
    }

    private fun moreMenu(anchor: View, sel: List<FileItem>) {
        val pop = PopupMenu(act, anchor)
        val m = pop.menu
        val one = sel.singleOrNull()
        // Outside folder views the ZIP target is the parent of the first selected item.
        val dest = currentDir ?: sel.firstOrNull()?.let { Paths.parent(it.path) }

        if (dest != null) m.add(0, 1, 0, "Compress to ZIP")
        if (one != null && FileTypes.kind(one) == FileKind.ZIP) m.add(0, 2, 0, "Extract")
        if (sel.any { !it.isDir }) m.add(0, 3, 0, "Share")
        if (one != null && !one.isDir) m.add(0, 4, 0, "Open with…")
        if (one != null && !one.isDir) m.add(0, 5, 0, "Open as…")
        if (one != null && one.isDir) m.add(0, 6, 0, "Open in new window")
        if (location !is Location.Dir && one != null) m.add(0, 7, 0, "Show in folder")
        m.add(0, 8, 0, "Properties")
        m.add(0, 9, 0, "Select all")

        // Each non-null assertion here matches the condition under which that menu entry was
        // added.
        pop.setOnMenuItemClickListener { mi ->
            when (mi.itemId) {
                1 -> FileOps.zip(act, sel, dest!!) { clearSelection(); reloadAll() }
                2 -> Opener.open(act, one!!, items) { clearSelection(); reloadAll() }
                3 -> Opener.share(act, sel)
                4 -> Opener.view(act, one!!, null, true)
                5 -> Opener.openAs(act, one!!)
                6 -> { clearSelection(); act.newWindow(Location.Dir(one!!.path)) }
                7 -> Paths.parent(one!!.path)?.let { open(Location.Dir(it)) }
                8 -> properties(sel)
                9 -> selectAll()
            }
            true
        }
        pop.show()
    }

    private fun properties(sel: List<FileItem>) {
        val one = sel.singleOrNull()
        val scroll = TextView(act).apply {
            val p = Dialogs.dp(act, 24); setPadding(p, Dialogs.dp(act, 12), p, 0)
            textSize = 15f
            setTextIsSelectable(true)
            setLineSpacing(0f, 1.25f)
        }
        val sb = StringBuilder()
        if (one != null) {
            sb.append("Name:  ${one.name}\n")
            sb.append("Location:  ${Paths.parent(one.path) ?: one.path}\n")
            val type = if (one.isDir) "Folder"
                       else FileTypes.mime(one.name).takeIf { it != "*/*" } ?: "File"
            sb.append("Type:  $type\n")
            if (one.modified > 0) sb.append("Modified:  ${Format.date(one.modified)}\n")
        } else {
            sb.append("${sel.size} items selected\n")
        }
        val head = sb.toString()
        // The dialog opens immediately with a placeholder, and the size fills in later.
        scroll.text = head + "Size:  calculating…"
        MaterialAlertDialogBuilder(act)
            .setTitle("Properties")
            .setView(scroll)
            .setPositiveButton("OK", null)
            .show()

        act.lifecycleScope.launch {
            // The size is computed off the main thread; only the first component of the result is
            // used.
            val (size) = withContext(Dispatchers.IO) { PanePropertiesAction(sel).run() }
            scroll.text = head + "Size:  " + Format.size(size)
        }
    }

    // ---- Recycle Bin ----

    private fun binItemMenu(item: FileItem) {
        // The entry's extra text is shown as the dialog message.
        MaterialAlertDialogBuilder(act)
            .setTitle(item.name)
            .setMessage(item.extra)
            .setPositiveButton("Restore") { _, _ -> binRestore(listOf(item)) }
            .setNegativeButton("Delete forever") { _, _ -> binDeleteForever(listOf(item)) }
            .setNeutralButton("Cancel", null)
            .show()
    }

    private fun binRestore(sel: List<FileItem>) {
        act.lifecycleScope.launch {
            try {
                // The restored items are rescanned for media and counted in the confirmation
                // toast.
                val restored = withContext(Dispatchers.IO) { restoreSelected(sel) }
                MediaScan.scan(restored)
                Toast.makeText(act, "Restored ${restored.size} item(s)",
                    Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { Dialogs.error(act, e) }
            // Runs after success or after the error dialog.
            clearSelection(); reloadAll()
        }
    }

    private fun binDeleteForever(sel: List<FileItem>) {
        Dialogs.confirm(act, "Delete forever?",
            "${sel.size} item(s) will be permanently deleted. This can't be undone.",
            "Delete") {
            act.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { deleteSelectedForever(sel) }
                } catch (e: Exception) { Dialogs.error(act, e) }
                clearSelection(); reloadAll()
            }
        }
    }

    fun emptyBin() {
        // Counted before asking, so an empty bin only shows a toast.
        val n = RecycleBin.entries().size
        if (n == 0) { Toast.makeText(act, "The Recycle Bin is already empty", Toast.LENGTH_SHORT).show(); return }
        Dialogs.confirm(act, "Empty Recycle Bin?",
            "$n item(s) will be permanently deleted.", "Empty") {
            act.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { deleteAllBinEntries() }
                } catch (e: Exception) { Dialogs.error(act, e) }
                reloadAll()
            }
        }
    }

    // ---- misc actions ----

    fun newItem() {
        // Creation is offered only inside a folder.
        val dir = currentDir ?: return
        MaterialAlertDialogBuilder(act)
            .setTitle("Create new")
            .setItems(arrayOf("Folder", "Text file")) { _, which ->
                val folder = which == 0
                Dialogs.input(act, if (folder) "New folder" else "New text file",
                    "Name", if (folder) "New folder" else "New file.txt", !folder) { name ->
                    act.lifecycleScope.launch { PaneNewItemAction(dir, folder, name, this@Pane).run() }
                }
            }.show()
    }

    /** Search scope = the folder you're in, the current search's root, or internal storage. */
    fun searchPrompt() {
        // Falls back in order: current folder, current search root, internal storage.
        val scope = currentDir ?: (location as? Location.Search)?.root ?: Storage.primaryPath
        val label = if (scope == Storage.primaryPath) "Internal storage" else Paths.name(scope)
        Dialogs.input(act, "Search in $label", "File or folder name", "") { q ->
            open(Location.Search(scope, q))
        }
    }

    /** Reloads listings whose order depends on the sort setting. */
    fun resort() {
        if (location is Location.Dir || location is Location.Search) reload()
    }

    /** Rebinds all rows. */
    fun refreshItems() {
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
    }

    /**
     * Clears history, so back cannot return to locations before the reset.
     */
    fun resetTo(loc: Location) {
        rememberScroll()
        history.clear()
        show(loc)
    }

    /**
     * Rebuilds the bars, since the clipboard may have changed while the pane was hidden, then
     * refreshes the contents.
     */
    fun onShown() { updateBars(); reload() }

    internal fun reloadAll() = act.reloadAll()

    /** Quick-access tile fallback: opens only if `path` is a real directory. */
    fun openDirIfExists(path: String) {
        // Checks with java.io.File, so only local filesystem paths pass.
        if (File(path).isDirectory) open(Location.Dir(path))
        else Toast.makeText(act, "Folder not found", Toast.LENGTH_SHORT).show()
    }
}
