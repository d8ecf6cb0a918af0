/*
 * Sealed set of browsable places: a folder with an optional grid flag, a category library, a
 * search under a root, or three fixed screens.
 */
package com.soldalia.simpleexplorer.ui

import com.soldalia.simpleexplorer.core.Category

sealed class Location {
    data class Dir(val path: String, val grid: Boolean? = null) : Location()
    data class Library(val cat: Category) : Location()
    data class Search(val root: String, val query: String) : Location()
    data object Bin : Location()
    data object Home : Location()
    data object Network : Location()
}
