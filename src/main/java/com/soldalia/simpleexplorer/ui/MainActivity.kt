/*
 * Hosts the file browser's tabbed windows. Each tab is a Pane, and only the current pane's root
 * view sits in the container; the drawer, the top menu and the back button all act on that pane.
 * Storage-volume callbacks and permission changes seen in onResume rebuild the drawer's volume
 * entries and reload panes. An update check runs at start and again after six hours; a downloaded
 * APK either opens the installer at once or waits in pendingUpdate until onResume after the
 * unknown-sources screen. USB drive access works the same way, with pendingUsb holding the request
 * until the folder picker returns.
 */
package com.soldalia.simpleexplorer.ui

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.soldalia.simpleexplorer.BuildConfig
import com.soldalia.simpleexplorer.R
import com.soldalia.simpleexplorer.core.Category
import com.soldalia.simpleexplorer.core.MediaLibrary
import com.soldalia.simpleexplorer.core.Prefs
import com.soldalia.simpleexplorer.core.Storage
import com.soldalia.simpleexplorer.databinding.ActivityMainBinding
import com.soldalia.simpleexplorer.ops.OpProgress
import com.soldalia.simpleexplorer.update.Release
import com.soldalia.simpleexplorer.update.Updater
import com.soldalia.simpleexplorer.vfs.UsbAccess
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any view is touched; any access before that throws.
     */
    lateinit var b: ActivityMainBinding

    /** Each tab is a Pane. */
    private val panes = mutableListOf<Pane>()
    /**
     * Index into panes; switchTo clamps it. The pane getter needs at least one pane, which
     * newWindow in onCreate adds and closeWindow never removes.
     */
    private var current = 0
    val pane: Pane get() = panes[current]

    /**
     * Time of the last "press back again" toast; a second back within 2000 ms of it finishes the
     * activity.
     */
    private var lastBack = 0L
    /**
     * True while code selects or rebuilds tabs itself, so onTabSelected does not call switchTo
     * again in the middle of that work.
     */
    private var suppressTabEvents = false
    private var lastUpdateCheck = 0L
    /**
     * Maps generated drawer item ids to volume paths; onNav checks these before the fixed menu
     * ids.
     */
    private val volumeMenuIds = HashMap<Int, String>()

    /** Watches for SD cards / USB sticks being plugged in or pulled out. */
    private val volumeCallback = object : StorageManager.StorageVolumeCallback() {
        // Storage.forget runs even without all-files access. The drawer and the panes showing Home
        // refresh only when that access is granted; panes at other locations keep their listing.
        override fun onStateChanged(volume: StorageVolume) {
            Storage.forget()
            if (Environment.isExternalStorageManager()) {
                addVolumesToDrawer()
                panes.filter { it.location == Location.Home }.forEach { it.reload() }
            }
        }
    }

    /** Set when the update finished downloading before installs were allowed;
     *  the installer opens on resume, once the unknown-sources switch is on.  */
    private var pendingUpdate: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        edgeToEdge(false)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Keep the bars clear of the phone's notch / status bar / swipe strip.
        b.appBar.padForSystemBars(true, false)
        b.content.padForSystemBars(false, true)

        setSupportActionBar(b.toolbar)

        // syncState makes the toolbar icon match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, b.drawer, b.toolbar,
            R.string.open_menu, R.string.close_menu)
        b.drawer.addDrawerListener(toggle)
        toggle.syncState()

        // Returning true marks the tapped item as selected in the drawer.
        b.nav.setNavigationItemSelectedListener {
            onNav(it); b.drawer.closeDrawer(GravityCompat.START); true
        }

        b.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!suppressTabEvents) switchTo(tab.position)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Opens this app's own all-files-access page first; if that intent fails to start, it
        // falls back to the general list of apps.
        b.grantButton.setOnClickListener {
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")))
            } catch (e: Exception) {
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        }

        // Always enabled, so the system back never finishes the activity directly; handleBack
        // decides.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBack()
        })

        // The first pane must exist before anything reads pane. This check is automatic, so no "no
        // update" dialog appears.
        newWindow(Location.Home)
        checkForUpdates(manual = false)

        // Callbacks run on the main executor, so they may touch views; onDestroy unregisters the
        // callback.
        getSystemService(StorageManager::class.java).registerStorageVolumeCallback(
            mainExecutor, volumeCallback)
    }

    override fun onDestroy() {
        getSystemService(StorageManager::class.java).unregisterStorageVolumeCallback(volumeCallback)
        super.onDestroy()
    }

    // --------------------------------------------------------------- updates
    /** Looks for a newer release; when asked by hand, also says if there is none. */
    fun checkForUpdates(manual: Boolean) {
        // Stamped before the network result arrives, so a failed check also counts toward the
        // six-hour spacing in onResume.
        lastUpdateCheck = System.currentTimeMillis()
        lifecycleScope.launch {
            val release = withContext(Dispatchers.IO) { Updater.check() }
            // Skips every dialog once the activity is finishing.
            if (isFinishing) return@launch
            if (release != null) offerUpdate(release)
            else if (manual) {
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle("No update")
                    .setMessage("You have the newest version (${BuildConfig.VERSION_NAME}).\n\n" +
                        "If this phone is offline, try again later.")
                    .setPositiveButton("OK", null).show()
            }
        }
    }

    private fun offerUpdate(release: Release) {
        // Read when the dialog is built, only to decide whether to add the first-time hint about
        // allowing this source.
        val canInstall = packageManager.canRequestPackageInstalls()
        val text = buildString {
            append("A new version of Simple Explorer (${release.versionName}) is ready.")
            if (release.notes.isNotBlank()) append("\n\nWhat's new:\n${release.notes}")
            if (!canInstall) append(
                "\n\nOnly this first time: after the download, a settings screen " +
                "opens. Turn on \"Allow from this source\", then tap the back arrow ←.")
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Update available")
            .setMessage(text)
            .setNegativeButton("Later", null)
            .setPositiveButton("Update now") { _, _ -> downloadUpdate(release) }
            .show()
    }

    fun launchInstaller(apk: File) {
        // The read-permission flag lets the installer open the content URI from Opener.uri.
        startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(Opener.uri(this, apk), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun downloadUpdate(release: Release) {
        // Set by OpProgress's cancel action and polled by Updater.download through the { cancelled
        // } lambda.
        var cancelled = false
        val progress = OpProgress(this, "Downloading update") {
            cancelled = true
        }
        lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    Updater.download(this@MainActivity, release, { cancelled }) { copied, total ->
                        progress.update("Simple Explorer ${release.versionName}", copied, total)
                    }
                }
                progress.dismiss()
                // If installs are already allowed, the installer opens now. Otherwise the APK is
                // kept in pendingUpdate and the unknown-sources settings page opens; onResume
                // continues from there.
                if (packageManager.canRequestPackageInstalls()) {
                    launchInstaller(apk)
                } else {
                    pendingUpdate = apk
                    startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")))
                }
            } catch (e: InterruptedException) {
                // Treated as a user cancel, so no error dialog is shown.
                progress.dismiss()   // user cancelled
            } catch (e: Exception) {
                progress.dismiss()
                // Download errors that follow a cancel are not reported.
                if (!cancelled)
                    MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle("Update didn't download")
                        .setMessage((e.message ?: "Please check the internet connection.") +
                            "\n\nYou can try again later from the menu: About → Check for updates.")
                        .setPositiveButton("OK", null).show()
            }
        }
    }

    // ----------------------------------------------------------- USB access
    /** Uuid of the drive being asked for, and what to run once access is given. */
    private var pendingUsb: Pair<String, () -> Unit>? = null
    /**
     * Registered as a field initializer, because result launchers must be registered before the
     * activity is started.
     */
    private val usbPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val (expectedUuid, then) = pendingUsb ?: return@registerForActivityResult
        // Cleared before checking the result, so a late or repeated result with nothing pending is
        // ignored.
        pendingUsb = null
        val uri = result.data?.data
        // UsbAccess.accept decides whether the picked tree belongs to the expected drive; only
        // then does the stored action run.
        if (uri != null && UsbAccess.accept(expectedUuid, uri)) {
            then()
        } else if (uri != null) {
            // They picked a folder on the wrong drive.
            MaterialAlertDialogBuilder(this)
                .setTitle("That was a different place")
                .setMessage("Please tap the drive again and choose a folder on that drive.")
                .setPositiveButton("OK", null).show()
        }
        // No folder picked → nothing happens.
    }

    fun requestUsbAccess(uuid: String, then: () -> Unit) {
        // The uuid is looked up among the volumes present right now, so a drive unplugged since
        // the tap gets the toast instead of a picker.
        val sm = getSystemService(StorageManager::class.java)
        val volume = sm.storageVolumes.firstOrNull { it.uuid == uuid }
        if (volume == null) {
            Toast.makeText(this, "The drive isn't connected any more", Toast.LENGTH_LONG).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Allow access to " + (volume.getDescription(this) ?: "the drive"))
            .setMessage("This phone asks once before an app can open this drive.\n\n" +
                "On the next screen, tap \"Use this folder\", then \"Allow\".\n\n" +
                "If it says \"Can't use this folder\", open the folder you want first, " +
                "then tap \"Use this folder\".")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Continue") { _, _ ->
                pendingUsb = uuid to then
                try {
                    // Opens the folder picker on that volume. pendingUsb is set before the launch
                    // and cleared again if the launch throws.
                    usbPicker.launch(volume.createOpenDocumentTreeIntent())
                } catch (e: Exception) {
                    pendingUsb = null
                    Toast.makeText(this, "This phone can't open the drive", Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Permission may have just been granted from the settings screen.
        val hasAccess = Environment.isExternalStorageManager()
        b.permissionPanel.visibility =
            if (hasAccess) View.GONE else View.VISIBLE
        if (hasAccess) {
            // Returning from "not allowed": drop what was cached without permission.
            if (!hadPermission) {
                MediaLibrary.invalidate()
                Storage.forget()
            }
            addVolumesToDrawer()
            // Only the current pane reloads here. On first resume it is skipped because newWindow
            // has just opened the pane.
            if (!firstResume) pane.reload()
        }
        hadPermission = hasAccess

        // Pick up where "Update now" left off, once "Allow from this source" is on.
        pendingUpdate?.let {
            // Cleared either way: if installs are still not allowed or the file is gone, the APK
            // is dropped until the next download.
            pendingUpdate = null
            if (packageManager.canRequestPackageInstalls() && it.exists()) launchInstaller(it)
        }
        // Check again at most every 6 hours.
        if (!firstResume && System.currentTimeMillis() - lastUpdateCheck > 6 * 60 * 60_000L)
            checkForUpdates(manual = false)
        firstResume = false
    }

    /**
     * Declared after onResume but set at construction, so both hold their defaults on the first
     * resume.
     */
    private var hadPermission = true
    private var firstResume = true

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwarded to every pane, including hidden ones, so each adapts before it is shown again.
        panes.forEach { it.onConfigChanged() }
    }

    // ---------------------------------------------------------------- tabs
    fun newWindow(loc: Location) {
        panes.add(Pane(this, loc))
        rebuildTabs()
        // fresh = true calls updateBars instead of onShown for a pane that has just been built.
        switchTo(panes.size - 1, true)
        // The hint appears only when going from one window to two.
        if (panes.size == 2)
            Toast.makeText(this,
                "Opened a new window. Tap the tabs at the top to switch.",
                Toast.LENGTH_SHORT).show()
    }

    private fun switchTo(i: Int, fresh: Boolean = false) {
        current = i.coerceIn(0, panes.size - 1)
        // The container holds only the current pane's view; other panes keep their views in the
        // list while detached.
        b.container.removeAllViews()
        b.container.addView(pane.b.root)
        if (fresh) pane.updateBars() else pane.onShown()
        suppressTabEvents = true
        b.tabs.getTabAt(current)?.select()
        suppressTabEvents = false
        // Refreshes the action bar title and menu for the newly current pane.
        onPaneChanged(pane)
    }

    private fun closeWindow(i: Int) {
        if (panes.size <= 1) return              // always keep one
        panes.removeAt(i)
        rebuildTabs()
        // Keeps the same pane on screen where possible. With current = 2, closing tab 1 gives 1
        // (the same pane, shifted). Closing tab 2 also gives 1. With current = 0, closing tab 0
        // stays at 0, now the next pane.
        switchTo(if (current >= i) (current - 1).coerceAtLeast(0) else current)
    }

    private fun rebuildTabs() {
        suppressTabEvents = true
        b.tabs.removeAllTabs()
        panes.forEachIndexed { i, p ->
            val v = LayoutInflater.from(this).inflate(R.layout.item_tab, b.tabs, false)
            v.findViewById<TextView>(R.id.title).text = p.title
            v.findViewById<ImageView>(R.id.close).setOnClickListener {
                // indexOf is looked up at click time because positions shift after other tabs
                // close.
                closeWindow(panes.indexOf(p))
            }
            b.tabs.addTab(b.tabs.newTab().setCustomView(v), i == current)
        }
        suppressTabEvents = false
        // The tab strip shows only when there are two or more panes.
        b.tabs.visibility = if (panes.size > 1) View.VISIBLE else View.GONE
    }

    /** A pane reports title/selection changes; refresh its tab and, if active, the top bar. */
    fun onPaneChanged(p: Pane) {
        // A pane not in the list gives -1: getTabAt returns null and the i != current check
        // returns.
        val i = panes.indexOf(p)
        b.tabs.getTabAt(i)?.customView?.findViewById<TextView>(R.id.title)?.text = p.title
        if (i != current) return
        supportActionBar?.title =
            if (p.selecting) "${p.selectedCount} selected" else p.title
        invalidateOptionsMenu()
    }

    /** Paste bars live per pane — refresh all of them. */
    fun refreshPasteBars() {
        panes.forEach { it.updateBars() }
    }

    /** Reloads every pane. */
    fun reloadAll() {
        panes.forEach { it.reload() }
    }

    // ------------------------------------------------------------ navigation
    private fun handleBack() {
        // Order of handling: close the drawer, let the pane consume back (selection, folder up and
        // so on), return to Home, close an extra window, then the double-press exit.
        if (b.drawer.isDrawerOpen(GravityCompat.START)) {
            b.drawer.closeDrawer(GravityCompat.START); return
        }
        if (pane.onBack()) return

        if (pane.location != Location.Home) { pane.resetTo(Location.Home); return }
        if (panes.size > 1) { closeWindow(current); return }

        if (System.currentTimeMillis() - lastBack < 2000) finish()
        else {
            lastBack = System.currentTimeMillis()
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
        }
    }

    /** Lists the non-primary volumes (SD cards, USB drives) in the drawer. */
    private fun addVolumesToDrawer() {
        val menu = b.nav.menu
        // Removes the previously generated items so repeated calls do not duplicate drives.
        volumeMenuIds.keys.forEach { menu.removeItem(it) }
        volumeMenuIds.clear()
        Storage.volumes().filter { !it.primary }.forEachIndexed { n, volume ->
            val id = View.generateViewId()
            // Fresh ids each call; order 2 + n keeps the drives in Storage.volumes() order within
            // the group.
            menu.add(R.id.group_local, id, 2 + n, volume.label)
                .setIcon(if (volume.usb) R.drawable.ic_usb else R.drawable.ic_sd)
                .isCheckable = true
            volumeMenuIds[id] = volume.path
        }
    }

    private fun onNav(item: MenuItem) {
        val p = pane
        // Drive entries open their stored path and skip the fixed-id when below.
        volumeMenuIds[item.itemId]?.let { p.open(Location.Dir(it)); return }
        when (item.itemId) {
            R.id.nav_home -> p.open(Location.Home)
            R.id.nav_internal -> p.open(Location.Dir(Storage.primaryPath))
            R.id.nav_downloads -> p.openDirIfExists(Storage.downloads)
            R.id.nav_camera -> p.openDirIfExists(Storage.primaryPath + "/DCIM")
            R.id.nav_images -> p.open(Location.Library(Category.IMAGES))
            R.id.nav_music -> p.open(Location.Library(Category.MUSIC))
            R.id.nav_videos -> p.open(Location.Library(Category.VIDEOS))
            R.id.nav_documents -> p.open(Location.Library(Category.DOCUMENTS))
            R.id.nav_apps -> p.open(Location.Library(Category.APPS))
            R.id.nav_network -> p.open(Location.Network)
            R.id.nav_recycle -> p.open(Location.Bin)
            R.id.nav_new_window -> newWindow(Location.Home)
            R.id.nav_about -> about()
        }
    }

    private fun about() {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.app_name))
            .setMessage("Version ${BuildConfig.VERSION_NAME}\n\n" +
                "A simple file manager.\n\n" +
                "No ads. No tracking. No accounts. Nothing about you or your files " +
                "is sent anywhere. The app only connects to computers and FTP servers " +
                "you add yourself, and to updates.example to look for updates.")
            .setNeutralButton("Check for updates") { _, _ -> checkForUpdates(manual = true) }
            .setPositiveButton("OK", null)
            .show()
    }

    // ------------------------------------------------------------ top menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Guards the pane getter if the menu is prepared before any pane exists.
        if (panes.isEmpty()) return super.onPrepareOptionsMenu(menu)
        val loc = pane.location
        val inFolder = loc is Location.Dir
        // Home and Network offer no view, select-all or photo-name options.
        val canFilter = loc != Location.Home && loc != Location.Network
        menu.findItem(R.id.menu_new).isVisible = inFolder && !pane.selecting
        menu.findItem(R.id.menu_search).isVisible =
            (inFolder || loc == Location.Home || loc is Location.Search) && !pane.selecting
        menu.findItem(R.id.menu_view).apply {
            isVisible = canFilter && loc != Location.Bin
            setIcon(if (pane.isGrid) R.drawable.ic_list else R.drawable.ic_grid)
            title = if (pane.isGrid) "List view" else "Grid view"
        }
        menu.findItem(R.id.menu_sort).isVisible = inFolder || loc is Location.Search
        menu.findItem(R.id.menu_select_all).isVisible = canFilter
        menu.findItem(R.id.menu_photo_names).apply {
            isVisible = pane.isGrid && canFilter && loc != Location.Bin
            isChecked = Prefs.showPhotoNames
        }
        menu.findItem(R.id.menu_hidden).isChecked = Prefs.showHidden
        menu.findItem(R.id.menu_recycle).isChecked = Prefs.useRecycleBin
        menu.findItem(R.id.menu_empty_bin).isVisible = loc == Location.Bin
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val p = pane
        when (item.itemId) {
            R.id.menu_search -> p.searchPrompt()
            R.id.menu_new -> p.newItem()
            // Rechecked right away so the icon and title swap between grid and list.
            R.id.menu_view -> { p.toggleGrid(); invalidateOptionsMenu() }
            R.id.menu_sort -> sortDialog()
            R.id.menu_select_all -> p.selectAll()
            R.id.menu_refresh -> p.reload()
            R.id.menu_hidden -> {
                Prefs.showHidden = !Prefs.showHidden
                // Hidden-file visibility changes what is listed, so every pane reloads rather than
                // just redrawing.
                reloadAll()
            }
            R.id.menu_photo_names -> {
                Prefs.showPhotoNames = !Prefs.showPhotoNames
                // Photo names only change how items are drawn, so panes refresh items without
                // reloading.
                panes.forEach { it.refreshItems() }
            }
            R.id.menu_recycle -> {
                Prefs.useRecycleBin = !Prefs.useRecycleBin
                Toast.makeText(this,
                    if (Prefs.useRecycleBin)
                        "Deleted files go to the Recycle Bin"
                    else "Deleted files are removed right away",
                    Toast.LENGTH_LONG).show()
            }
            R.id.menu_empty_bin -> p.emptyBin()
            R.id.menu_new_window -> newWindow(Location.Home)
            else -> return super.onOptionsItemSelected(item)
        }
        // Runs after every handled item so checked states reflect the toggled prefs; unhandled ids
        // return earlier.
        invalidateOptionsMenu()
        return true
    }

    private fun sortDialog() {
        // The tapped index is stored directly in Prefs.sortBy, so this order has to line up with
        // Prefs' SORT_ values.
        val items = arrayOf("Name", "Date", "Size", "Type")
        val choice = Prefs.sortBy
        MaterialAlertDialogBuilder(this)
            .setTitle("Sort by")
            .setSingleChoiceItems(items, choice) { dialog, which ->
                if (Prefs.sortBy == which)
                    Prefs.sortAsc = !Prefs.sortAsc
                else {
                    Prefs.sortBy = which
                    Prefs.sortAsc = which == Prefs.SORT_NAME || which == Prefs.SORT_TYPE  // name/type default to A→Z
                }
                dialog.dismiss()
                panes.forEach { it.resort() }
            }
            .setPositiveButton(if (Prefs.sortAsc) "Ascending ↑"
                               else "Descending ↓") { _, _ ->
                Prefs.sortAsc = !Prefs.sortAsc
                panes.forEach { it.resort() }
            }
            .show()
    }
}
