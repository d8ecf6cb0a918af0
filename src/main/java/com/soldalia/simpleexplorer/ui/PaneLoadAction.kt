/*
 * Loads a pane's entries on the IO dispatcher and, back on the caller's context, fills the list,
 * adapter, scroll position and empty-state text. Every UI change is guarded by comparing the
 * requested location with the pane's current one, so a stale result is dropped. Load errors become
 * an in-list message, while cancellation is rethrown.
 */
package com.soldalia.simpleexplorer.ui

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.soldalia.simpleexplorer.core.Prefs

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a [Location] off the main thread and publishes only if the pane is still
 * showing that location (preventing a slow load overwriting a newer one).
 */
internal class PaneLoadAction(
    private val loc: Location,
    private val pane: Pane,
    private val restoreScroll: Boolean,
) {
    suspend fun run() {
        // Same guard as the result path, so a stale load never hides the spinner of a newer one.
        fun hideLoadingIfCurrent() {
            if (loc == pane.location) {
                pane.b.loading.visibility = View.GONE
                pane.b.swipe.isRefreshing = false
            }
        }
        try {
            val loaded = withContext(Dispatchers.IO) { pane.loadResult(loc) }
            if (loc == pane.location) {
                // Hidden entries stay only when the preference shows them or the location is the
                // Bin.
                pane.items = loaded.filter { Prefs.showHidden || !it.hidden || loc == Location.Bin }
                pane.applyLayout()
                pane.adapter.submit(pane.items)
                if (restoreScroll) {
                    // The saved position is restored only when the layout manager is a
                    // LinearLayoutManager; otherwise nothing scrolls.
                    pane.scrollMemory[loc]?.let { (pane.b.list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(it, 0) }
                }
                pane.b.empty.visibility = if (pane.items.isEmpty()) View.VISIBLE else View.GONE
                pane.b.empty.text = when {
                    loc == Location.Bin -> "The Recycle Bin is empty"
                    loc is Location.Search -> "Nothing found for \"${loc.query}\""
                    loc is Location.Library -> "No ${loc.cat.title.lowercase()} found"
                    else -> "This folder is empty"
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not shown as a load error.
            throw e
        } catch (e: Exception) {
            if (loc == pane.location) {
                pane.items = emptyList()
                pane.adapter.submit(pane.items)
                pane.b.empty.visibility = View.VISIBLE
                pane.b.empty.text =
                    "Couldn't open this.\n\n${Dialogs.friendly(e)}\n\nPull down to try again."
            }
        } finally {
            hideLoadingIfCurrent()
        }
    }
}
