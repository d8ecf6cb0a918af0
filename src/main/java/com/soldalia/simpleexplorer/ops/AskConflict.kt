/*
 * Shows a dialog that can't be dismissed without a choice, offering replace (merge for folders),
 * skip or keep both, and suspends the caller until a button is pressed. Each button goes through
 * pick, which stores the choice in ctx.applyAll when the checkbox is ticked, then resumes the
 * coroutine with that Conflict.
 */
package com.soldalia.simpleexplorer.ops

import android.widget.CheckBox
import android.widget.LinearLayout

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/** Asks the user how to resolve a name conflict for one item and suspends until a choice is made. */
internal suspend fun askConflictDialog(ctx: FileOps.Ctx, name: String, isDir: Boolean): Conflict =
    suspendCancellableCoroutine { cont ->
        val cb = CheckBox(ctx.act).apply { text = "Do this for all conflicts" }
        val wrap = LinearLayout(ctx.act).apply { setPadding(56, 8, 56, 0); addView(cb) }
        MaterialAlertDialogBuilder(ctx.act)
            .setTitle("\"$name\" already exists")
            .setMessage(if (isDir) "Merge the folders, skip it, or keep both?"
                        else "Replace the existing file, skip it, or keep both?")
            .setView(wrap)
            .setCancelable(false)
            .setPositiveButton(if (isDir) "Merge" else "Replace") { _, _ -> pick(cb, ctx, cont, Conflict.REPLACE) }
            .setNegativeButton("Skip") { _, _ -> pick(cb, ctx, cont, Conflict.SKIP) }
            .setNeutralButton("Keep both") { _, _ -> pick(cb, ctx, cont, Conflict.KEEP_BOTH) }
            .show()
    }

private fun pick(cb: CheckBox, ctx: FileOps.Ctx, cont: CancellableContinuation<Conflict>, c: Conflict) {
    // An unticked box leaves any earlier applyAll value as it was.
    if (cb.isChecked) ctx.applyAll = c
    // Resumes only while the waiting coroutine is still active, so a tap after cancellation does
    // nothing more.
    if (cont.isActive) cont.resume(c)
}
