/*
 * Builds the human-readable size and date strings for a file's second line, with details combining
 * them.
 */
package com.soldalia.simpleexplorer.core

import java.text.DateFormat
import java.util.Date

object Format {
    fun size(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var v = bytes / 1024.0
        var i = 0
        // Divides until the value is below 1024 or the unit is TB: 1,572,864 bytes gives 1.5, so
        // "1.5 MB"; values of 100 or more drop the decimal.
        while (v >= 1024 && i < units.lastIndex) {
            v /= 1024
            i++
        }
        return if (v >= 100) "%.0f %s".format(v, units[i]) else "%.1f %s".format(v, units[i])
    }

    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    /**
     * Non-positive timestamps give an empty string, which details then filters out.
     */
    fun date(millis: Long): String = if (millis <= 0) "" else dateFormat.format(Date(millis))

    /**
     * Second-line text: date first, then size (for files).
     * Uses the pre-formatted [FileItem.extra] when present, else formats local metadata.
     */
    fun details(item: FileItem): String {
        item.extra?.let { return it }
        val d = date(item.modified)
        if (item.isDir) return d
        return listOf(d, size(item.size)).filter { it.isNotEmpty() }.joinToString("  ·  ")
    }
}
