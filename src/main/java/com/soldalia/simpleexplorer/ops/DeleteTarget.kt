/*
 * Wraps a Vfs delete so any thrown Throwable becomes a failed Result.
 */
package com.soldalia.simpleexplorer.ops

import com.soldalia.simpleexplorer.vfs.Vfs

internal suspend fun deleteTarget(dst: Vfs, target: String): Result<Unit> = try {
    dst.delete(target); Result.success(Unit)
} catch (e: Throwable) { Result.failure(e) }
