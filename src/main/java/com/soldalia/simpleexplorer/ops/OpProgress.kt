/*
 * Shows a modal progress dialog that background work can update from any thread. update drops
 * calls that come within 120 ms of the last accepted one unless forced, then posts the text and
 * bar changes to the dialog view's thread; the Cancel button only runs onCancel.
 */
package com.soldalia.simpleexplorer.ops

import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.soldalia.simpleexplorer.core.Format
import com.soldalia.simpleexplorer.databinding.DialogProgressBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A small progress dialog updated (throttled) from worker coroutines. */
class OpProgress(act: AppCompatActivity, title: String, onCancel: () -> Unit) {
    private val binding = DialogProgressBinding.inflate(LayoutInflater.from(act))
    private val dialog: AlertDialog = MaterialAlertDialogBuilder(act)
        .setTitle(title)
        .setView(binding.root)
        .setCancelable(false)
        .setNegativeButton("Cancel") { _, _ -> onCancel() }
        .show()
    /**
     * Time of the last accepted update; volatile so worker threads see each other's writes.
     */
    @Volatile private var last = 0L

    fun update(detail: String, done: Long, total: Long, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - last < 120) return
        last = now
        // Callers may be off the main thread, so view changes are queued on the view.
        binding.root.post {
            binding.detail.text = detail
            if (total > 0) {
                binding.bar.isIndeterminate = false
                // Maps progress onto 0..1000, e.g. done 3 of total 4 gives 750; coerceIn caps
                // overshoot.
                binding.bar.progress = ((done * 1000) / total).toInt().coerceIn(0, 1000)
                binding.count.text = Format.size(done) + " of " + Format.size(total)
            } else {
                // A total of zero or less means the size is unknown, so the bar spins and the
                // count is cleared.
                binding.bar.isIndeterminate = true
                binding.count.text = ""
            }
        }
    }

    /**
     * Errors from dismissing are caught and discarded.
     */
    fun dismiss() = runCatching { dialog.dismiss() }
}
