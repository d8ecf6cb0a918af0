/*
 * Named media categories, each carrying the title shown for it.
 */
package com.soldalia.simpleexplorer.core

/** Media categories. */
enum class Category(val title: String) {
    IMAGES("Images"),
    MUSIC("Music"),
    VIDEOS("Videos"),
    DOCUMENTS("Documents"),
    APPS("Apps");
}
