/*
 * Shared Vfs helpers: io moves blocking work onto the IO dispatcher, and checkName rejects
 * unusable names with an IOException.
 */
@file:JvmName("VfsKt")

package com.soldalia.simpleexplorer.vfs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Run a blocking/network operation on the IO dispatcher.
 */
suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

fun checkName(name: String) {
    if (name.isBlank() || name.contains('/') || name == "." || name == "..") {
        throw IOException("\"$name\" isn't a valid name")
    }
}
