/*
 * Holds reusable Material dialogs for text input, confirmation and errors, plus window helpers for
 * drawing edge to edge. The error dialog shows text from friendly, which turns common system and
 * network error messages into plain sentences. edgeToEdge lets content draw behind the system
 * bars, and padForSystemBars then pads chosen views so their content clears those bars.
 */
package com.soldalia.simpleexplorer.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.soldalia.simpleexplorer.core.FileTypes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object Dialogs {
    /**
     * The product is truncated, not rounded: 12dp at density 2.625 gives 31.5, which becomes 31px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    fun input(
        act: Activity, title: String, hint: String, initial: String,
        selectBeforeDot: Boolean = false,
        onOk: (String) -> Unit,
    ) {
        val lay = TextInputLayout(act).apply { this.hint = hint }
        val et = TextInputEditText(lay.context).apply {
            setText(initial)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        lay.addView(et)
        val pad = LinearLayout(act).apply {
            setPadding(dp(act, 24), dp(act, 12), dp(act, 24), 0)
            addView(lay, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val dlg = MaterialAlertDialogBuilder(act).setTitle(title).setView(pad)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("OK") { _, _ ->
                val s = et.text?.toString()?.trim().orEmpty()
                // Input is trimmed first, and blank or whitespace-only input closes the dialog
                // without calling onOk.
                if (s.isNotEmpty()) onOk(s)
            }.create()
        // Set before show so the keyboard opens together with the dialog.
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dlg.show()
        et.requestFocus()
        // Runs after show and focus so the selection sticks. The end is clamped to initial's
        // length, so the range never goes past the text set above.
        et.setSelection(0, (if (selectBeforeDot) FileTypes.nameWithoutExt(initial).length else initial.length).coerceAtMost(initial.length))
    }

    fun confirm(act: Activity, title: String, message: String, ok: String, onOk: () -> Unit) {
        MaterialAlertDialogBuilder(act).setTitle(title).setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(ok) { _, _ -> onOk() }.show()
    }

    fun error(act: Activity, e: Throwable) {
        // Showing a dialog on a finishing activity can fail with a bad window token, so the error
        // is dropped instead.
        if (act.isFinishing) return
        MaterialAlertDialogBuilder(act).setTitle("Something went wrong")
            .setMessage(friendly(e)).setPositiveButton("OK", null).show()
    }

    fun friendly(e: Throwable): String {
        // The cause is consulted only when e.message is null. A blank but non-null message skips
        // it, and the class's simple name, such as IOException, is shown instead.
        val m = (e.message ?: e.cause?.message)?.takeIf { it.isNotBlank() } ?: return e.javaClass.simpleName
        // The first matching branch wins, and only the timed-out check ignores case. For example,
        // "connect failed: ETIMEDOUT" gives the can't-reach message.
        return when {
            m.contains("EACCES") || m.contains("Permission denied") -> "Android doesn't allow changes in this folder."
            m.contains("ENOSPC") -> "The storage is full."
            m.contains("ECONNREFUSED") || m.contains("Connection refused") -> "The computer refused the connection. Is file sharing turned on?"
            m.contains("EHOSTUNREACH") || m.contains("timed out", true) || m.contains("ETIMEDOUT") -> "Couldn't reach the computer. Check it's on and on the same Wi-Fi."
            else -> m
        }
    }
}

/**
 * Edge-to-edge with a transparent status bar and a translucent dark or
 * light navigation bar. [padForSystemBars] handles the insets.
 */
fun ComponentActivity.edgeToEdge(darkNav: Boolean) {
    enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        navigationBarStyle = if (darkNav) SystemBarStyle.dark(0x80000000.toInt())
        else SystemBarStyle.light(0xE6FFFFFF.toInt(), 0x801B1B1B.toInt()),
    )
}

/**
 * Adds the system bar (and display cutout) insets to the top and/or bottom
 * padding this view had when called, so content clears the system bars
 * while backgrounds still draw behind them. [keyboard] also includes the
 * IME inset.
 */
fun View.padForSystemBars(top: Boolean, bottom: Boolean, keyboard: Boolean = false) {
    // The original padding is captured once, so repeated inset dispatches add to it instead of
    // stacking.
    val t = paddingTop; val b = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val i = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or
                if (keyboard) WindowInsetsCompat.Type.ime() else 0
        )
        // Left and right padding are kept as they currently are, and only top and bottom change.
        v.setPadding(v.paddingLeft, t + if (top) i.top else 0, v.paddingRight, b + if (bottom) i.bottom else 0)
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
}
