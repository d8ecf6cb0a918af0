/*
 * Stores settings in the private "settings" preferences file. Every property reads its key again
 * on each access, with a default, and writes through an edit block. sort() combines sortBy and
 * sortAsc into one comparator.
 */
package com.soldalia.simpleexplorer.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.soldalia.simpleexplorer.App

/** SharedPreferences-backed app settings. */
object Prefs {
    /**
     * Values of sortBy; any other stored value falls back to sorting by name.
     */
    const val SORT_NAME = 0
    const val SORT_DATE = 1
    const val SORT_SIZE = 2
    const val SORT_TYPE = 3

    private val sp: SharedPreferences get() = App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var sortBy: Int
        get() = sp.getInt("sortBy", SORT_NAME)
        set(v) = sp.edit { putInt("sortBy", v) }

    var sortAsc: Boolean
        get() = sp.getBoolean("", true)
        set(v) = sp.edit { putBoolean("", v) }

    var grid: Boolean
        get() = sp.getBoolean("grid", false)
        set(v) = sp.edit { putBoolean("grid", v) }

    var showHidden: Boolean
        get() = sp.getBoolean("showHidden", false)
        set(v) = sp.edit { putBoolean("showHidden", v) }

    var gridCellDp: Float
        get() = sp.getFloat("gridCellDp", 0f)
        set(v) = sp.edit { putFloat("gridCellDp", v) }

    var showPhotoNames: Boolean
        get() = sp.getBoolean("showPhotoNames", false)
        set(v) = sp.edit { putBoolean("showPhotoNames", v) }

    /**
     * Stored under the key "recycle", not the property name.
     */
    var useRecycleBin: Boolean
        get() = sp.getBoolean("recycle", true)
        set(v) = sp.edit { putBoolean("recycle", v) }

    fun sort(items: List<FileItem>): List<FileItem> {
        // SORT_TYPE ties are broken by name, case-insensitively. The other keys leave ties in
        // input order, because sortedWith is stable.
        val cmp = when (sortBy) {
            SORT_DATE -> compareBy<FileItem> { it.modified }
            SORT_SIZE -> compareBy<FileItem> { it.size }
            SORT_TYPE -> compareBy<FileItem> { FileTypes.ext(it.name) }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
            else -> compareBy(String.CASE_INSENSITIVE_ORDER) { it: FileItem -> it.name }
        }
        // false sorts before true, so folders come first. Only cmp is reversed for descending
        // order, so folders stay on top in both directions.
        val dir = compareBy<FileItem> { !it.isDir }
        return items.sortedWith(dir.then(if (sortAsc) cmp else cmp.reversed()))
    }
}
