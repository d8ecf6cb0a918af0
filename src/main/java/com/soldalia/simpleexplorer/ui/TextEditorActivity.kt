/*
 * Loads a text file through VfsRegistry, shows it read-only, and lets the user switch to editing
 * and write it back as UTF-8. onCreate reads the "path" extra, wires a text watcher and a back
 * handler, then starts load on the lifecycle scope. The loaded, editing and dirty flags decide
 * which menu items onPrepareOptionsMenu shows. save writes on the IO dispatcher and can run a
 * follow-up, such as finish, once the write succeeds, and leave asks about saving only when
 * changes exist.
 */
package com.soldalia.simpleexplorer.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.KeyListener
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.soldalia.simpleexplorer.core.Paths
import com.soldalia.simpleexplorer.databinding.ActivityTextEditorBinding
import com.soldalia.simpleexplorer.vfs.VfsRegistry
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a small plain-text file. Opens in read-only mode; the "Edit" menu
 * action switches editing on. Files larger than [MAX] are refused rather than
 * loaded whole.
 */
class TextEditorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTextEditorBinding
    private lateinit var path: String
    private var original = ""
    private var loaded = false
    private var editing = false
    private var dirty = false

    /**
     * Holds the widget's own key listener, because setEditing(false) replaces it with null and
     * editing needs it back.
     */
    private var keyListener: KeyListener? = null

    /**
     * True only after a successful load and at least one text change since that load or the last
     * save.
     */
    private val changed get() = loaded && dirty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        edgeToEdge(false)
        binding = ActivityTextEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pad the app bar for the status bar, and the scroll view for the navigation bar and keyboard.
        binding.appBar.padForSystemBars(top = true, bottom = false)
        binding.scroll.padForSystemBars(top = false, bottom = true, keyboard = true)

        // Must run before setEditing(false) below, or the stored listener would already be null
        // and editing could never be turned on.
        keyListener = binding.text.keyListener
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // With no path the activity closes, and the return leaves onCreate before any listener is
        // added or load starts.
        path = intent.getStringExtra("path") ?: run {
            finish(); return
        }
        supportActionBar?.title = Paths.name(path)
        setEditing(false)

        binding.text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // While load calls setText, loaded is still false, so the file's own text does not
                // count as a change. Only the first later edit sets dirty and refreshes the menu.
                if (loaded && !dirty) {
                    dirty = true
                    invalidateOptionsMenu()
                }
            }
        })

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })

        load()
    }

    private fun load() {
        binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val vfs = VfsRegistry.of(path)
                val text = withContext(Dispatchers.IO) {
                    val st = vfs.stat(path)
                    // A null stat skips the size check and the file is read whole. Example:
                    // 5,000,000 bytes exceeds 3,145,728, and the message shows 5000000 / 1024 /
                    // 1024 = 4 MB because integer division truncates.
                    if (st != null && st.size > MAX) {
                        // error throws, so the catch below shows the dialog that finishes the
                        // activity.
                        error("This file is too big to open here (${st.size / 1024 / 1024} MB).")
                    }
                    vfs.openInput(path).use { it.readBytes().toString(Charsets.UTF_8) }
                }
                original = text
                binding.text.setText(text)
                // Set only after setText, so the watcher ignored the loaded text.
                loaded = true
                dirty = false
                invalidateOptionsMenu()
            } catch (e: Exception) {
                // The dialog can't be dismissed by tapping outside it. OK closes the activity.
                MaterialAlertDialogBuilder(this@TextEditorActivity)
                    .setTitle("Can't open file")
                    .setMessage(Dialogs.friendly(e))
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .show()
            } finally {
                // Runs on success and failure alike, so the spinner never stays visible.
                binding.loading.visibility = View.GONE
            }
        }
    }

    /** Toggle between read-only and editable. Editing raises the keyboard and a cursor. */
    private fun setEditing(on: Boolean) {
        editing = on
        // With no key listener the text can't be typed into, but it still shows as normal.
        binding.text.keyListener = if (on) keyListener else null
        binding.text.setShowSoftInputOnFocus(on)
        binding.text.isCursorVisible = on
        // Focus and long-click stay on in both modes, so read-only text can still be focused and
        // long-pressed.
        binding.text.isFocusable = true
        binding.text.isFocusableInTouchMode = true
        binding.text.isLongClickable = true
        if (on) {
            binding.text.requestFocus()
            val imm = getSystemService(InputMethodManager::class.java)
            imm.showSoftInput(binding.text, InputMethodManager.SHOW_IMPLICIT)
        }
        supportActionBar?.subtitle = if (on) "Editing" else null
        invalidateOptionsMenu()
    }

    private fun save(then: (() -> Unit)? = null) {
        // Read on the main thread before launching, so the write uses the text as it was at the
        // tap.
        val content = binding.text.text.toString()
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val vfs = VfsRegistry.of(path)
                    vfs.openOutput(path).use { it.write(content.toByteArray(Charsets.UTF_8)) }
                }
                original = content
                // Text typed while the write ran is not in the file, so it stays unsaved.
                dirty = binding.text.text.toString() != content
                Toast.makeText(this@TextEditorActivity, "Saved", Toast.LENGTH_SHORT).show()
                invalidateOptionsMenu()
                // Runs only after a successful write. On failure the error dialog shows instead,
                // so leave's Save keeps the activity open.
                then?.invoke()
            } catch (e: Exception) {
                Dialogs.error(this@TextEditorActivity, e)
            }
        }
    }

    private fun leave() {
        // No prompt when nothing changed or the load never finished.
        if (!changed) return finish()
        MaterialAlertDialogBuilder(this)
            .setTitle("Save changes?")
            .setPositiveButton("Save") { _, _ -> save { finish() } }
            .setNegativeButton("Discard") { _, _ -> finish() }
            .setNeutralButton("Cancel", null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, ID_EDIT, 0, "Edit").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, ID_SAVE, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Edit appears only after loading and outside editing. Save is visible while editing but
        // enabled only when changed.
        menu.findItem(ID_EDIT).isVisible = loaded && !editing
        menu.findItem(ID_SAVE).isVisible = editing
        menu.findItem(ID_SAVE).isEnabled = changed
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ID_EDIT -> setEditing(true)
            ID_SAVE -> save()
            android.R.id.home -> leave()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        private const val ID_EDIT = 1
        private const val ID_SAVE = 2
        /**
         * 3 × 1024 × 1024 = 3,145,728 bytes.
         */
        private const val MAX = 3L * 1024 * 1024

        /**
         * Puts the path under the same "path" key that onCreate reads.
         */
        fun intent(ctx: Context, path: String) =
            Intent(ctx, TextEditorActivity::class.java).putExtra("path", path)
    }
}
