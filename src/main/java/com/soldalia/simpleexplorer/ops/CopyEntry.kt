package com.soldalia.simpleexplorer.ops

import com.soldalia.simpleexplorer.vfs.Vfs

/** Deletes the copy target, capturing any failure in the result. */
internal suspend fun copyEntryDelete(dst: Vfs, target: String) =
    runCatching { dst.delete(target) }
