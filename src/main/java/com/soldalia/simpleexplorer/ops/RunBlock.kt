/*
 * Runs a suspend block on the IO dispatcher and reports cancellation with a toast and any other
 * exception with an error dialog.
 */
package com.soldalia.simpleexplorer.ops

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.soldalia.simpleexplorer.ui.Dialogs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runBlock(act: AppCompatActivity, p: OpProgress, onDone: () -> Unit, block: suspend (OpProgress) -> Unit) {
    try {
        withContext(Dispatchers.IO) { block(p) }
    } catch (e: CancellationException) {
        Toast.makeText(act, "Cancelled", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Dialogs.error(act, e)
    } finally {
        // Runs after success or either failure, so progress is dismissed before onDone in every
        // case.
        p.dismiss()
        onDone()
    }
}
