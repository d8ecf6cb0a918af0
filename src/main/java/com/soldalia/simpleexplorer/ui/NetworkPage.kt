/*
 * Builds the network page into a caller-supplied layout: saved servers from ServerStore, buttons
 * to add SMB or FTP servers by hand, and a scan of the phone's local subnet. A saved server row
 * opens its root path in the pane on tap. A long press offers edit, new window or removal. edit
 * shows a dialog that cleans up the host, builds a ServerConfig, saves it and opens it. scan
 * probes hosts 1 to 254 on the IO dispatcher and turns the hosts that answer into rows that open
 * edit with the host already filled in.
 */
package com.soldalia.simpleexplorer.ui

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.soldalia.simpleexplorer.R
import com.soldalia.simpleexplorer.databinding.DialogServerBinding
import com.soldalia.simpleexplorer.databinding.ItemFileBinding
import com.soldalia.simpleexplorer.vfs.ServerConfig
import com.soldalia.simpleexplorer.vfs.ServerStore
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.hierynomus.smbj.SMBClient
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP

/** The network page — saved servers, add-by-hand, and a Wi-Fi subnet scan. */
object NetworkPage {

    fun build(pane: Pane, root: LinearLayout) {
        val act = pane.act
        // Clears the layout first, so calling build again rebuilds the page instead of appending a
        // second copy.
        root.removeAllViews()
        val inflater = LayoutInflater.from(act)

        root.addView(HomePage.section(pane, "Saved servers"))
        // Lowercasing the names makes the sort ignore case, so "alpha" comes before "Beta".
        val servers = ServerStore.all().sortedBy { it.name.lowercase() }
        if (servers.isEmpty()) {
            root.addView(hint(pane, "No servers yet.\n\nTo open shared folders on a Windows PC or a " +
                "home network drive (NAS), tap \"Add computer\". For an FTP server, tap \"Add FTP\"."))
        }
        for (s in servers) {
            val row = ItemFileBinding.inflate(inflater, root, false)
            row.name.text = s.name
            // For example, an smb server with host "nas" and share "media" shows "Shared folders ·
            // nas/media", and a blank share leaves off the slash.
            row.details.text = (if (s.type == "smb") "Shared folders · " else "FTP · ") +
                s.host + (if (s.share.isNotBlank()) "/" + s.share else "")
            row.icon.setImageResource(
                if (s.type == "smb") R.drawable.ic_lan else R.drawable.ic_server)
            row.icon.imageTintList = ColorStateList.valueOf(0xFF3949AB.toInt())
            // The icon padding is a tenth of the list_icon dimension on every side.
            val p = act.resources.getDimensionPixelSize(R.dimen.list_icon) / 10
            row.icon.setPadding(p, p, p, p)
            row.root.setOnClickListener { pane.open(Location.Dir(s.rootPath)) }
            // Returning true consumes the long press, so the tap listener does not also fire.
            row.root.setOnLongClickListener { serverMenu(pane, it, s); true }
            root.addView(row.root)
        }

        val addRow = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, Dialogs.dp(act, 12), 0, 0)
        }
        // A local helper, where outlined picks the outlined Material button style attribute
        // instead of the filled one.
        fun btn(label: String, outlined: Boolean, onClick: () -> Unit): MaterialButton =
            MaterialButton(act, null,
                if (outlined) com.google.android.material.R.attr.materialButtonOutlinedStyle
                else com.google.android.material.R.attr.materialButtonStyle).apply {
                text = label
                setOnClickListener { onClick() }
            }
        // With zero width and weight 1, the two buttons split the row evenly, and the first gets
        // an 8 dp end margin as a gap.
        addRow.addView(btn("Add computer", false) { edit(pane, "smb", null, null) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = Dialogs.dp(act, 8) })
        addRow.addView(btn("Add FTP", false) { edit(pane, "ftp", null, null) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(addRow)

        root.addView(HomePage.section(pane, "Computers on this Wi-Fi"))
        val results = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        // The button is created with an empty action and given its real listener afterwards,
        // because scan needs a reference to scanBtn itself, which does not exist yet inside its
        // own initializer.
        val scanBtn = btn("Scan network", true) {}
        scanBtn.setOnClickListener { scan(pane, results, scanBtn) }
        root.addView(scanBtn)
        root.addView(results)
        root.addView(hint(pane, "Long-press a saved server to edit or remove it. Passwords are " +
            "stored only on this phone."))
    }

    /** A small secondary-coloured explanatory text. */
    private fun hint(pane: Pane, s: String): TextView = TextView(pane.act).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_PX, pane.act.resources.getDimension(R.dimen.text_hint))
        setTextColor(ContextCompat.getColor(pane.act, R.color.text_secondary))
        val pad = Dialogs.dp(pane.act, 8)
        setPadding(pad, pad, pad, pad)
    }

    private fun serverMenu(pane: Pane, anchor: View, s: ServerConfig) {
        val pm = PopupMenu(pane.act, anchor)
        pm.menu.add(0, 1, 0, "Edit")
        pm.menu.add(0, 2, 0, "Open in new window")
        pm.menu.add(0, 3, 0, "Remove")
        // The item ids 1 to 3 match the ids given to menu.add above, and every click returns true
        // as handled.
        pm.setOnMenuItemClickListener { mi ->
            when (mi.itemId) {
                1 -> edit(pane, s.type, s, null)
                2 -> pane.act.newWindow(Location.Dir(s.rootPath))
                3 -> Dialogs.confirm(pane.act, "Remove \"${s.name}\"?",
                    "Only the saved connection is removed. No files are deleted.",
                    "Remove") {
                    // Reloading the pane after removal rebuilds the list without the removed
                    // server.
                    ServerStore.remove(s.id); pane.reload()
                }
            }
            true
        }
        pm.show()
    }

    /** Add or edit a saved server. [presetHost] pre-fills the host from a scan. */
    fun edit(pane: Pane, type: String, existing: ServerConfig?, presetHost: String?) {
        val ctx = pane.act
        val dlg = DialogServerBinding.inflate(LayoutInflater.from(ctx))
        val isSmb = type == "smb"
        dlg.shareLayout.visibility = if (isSmb) View.VISIBLE else View.GONE
        dlg.domainLayout.visibility = if (isSmb) View.VISIBLE else View.GONE
        // Uses the saved port only when it is above 0, otherwise the library default for the type,
        // which is 445 for SMB and 21 for FTP. A port saved as 0 therefore shows the default again
        // when edited.
        dlg.port.setText((existing?.port?.takeIf { it > 0 } ?: if (isSmb) SMBClient.DEFAULT_PORT else FTP.DEFAULT_PORT).toString())
        if (existing != null) {
            dlg.name.setText(existing.name)
            dlg.host.setText(existing.host)
            dlg.share.setText(existing.share)
            dlg.user.setText(existing.user)
            dlg.password.setText(existing.password)
            dlg.domain.setText(existing.domain)
        }
        // Applied after the existing values, so a host from a scan wins over a saved one.
        if (presetHost != null) dlg.host.setText(presetHost)
        dlg.guest.isChecked = existing?.anonymous ?: false
        dlg.guest.setOnCheckedChangeListener { _, _ -> syncGuest(dlg) }
        // Called once here so the fields start enabled or disabled to match the initial guest
        // state, not just after the first toggle.
        syncGuest(dlg)

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(when {
                existing != null -> "Edit server"
                isSmb -> "Add computer / network drive"
                else -> "Add FTP server"
            })
            .setView(dlg.root)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", null)
            .show()
        // The Save listener is attached through getButton after show(), so a failed check can
        // return without closing the dialog. A builder listener would dismiss on every click, and
        // getButton has no button before show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val host = dlg.host.text.toString().trim()
                .removePrefix("\\\\").removePrefix("smb://").removePrefix("ftp://")
                .trimEnd('/')
            if (host.isEmpty()) {
                // Sets an inline error and leaves the dialog open for correction.
                dlg.hostLayout.error = "Enter the computer's name or IP address"; return@setOnClickListener
            }
            val anon = dlg.guest.isChecked
            // Keeps the existing id when editing. An empty name falls back to the host, and an
            // unparseable port becomes 0. The share loses leading and trailing slashes and
            // backslashes, guest mode stores blank credentials, and FTP stores a blank share and
            // domain.
            val cfg = ServerConfig(
                id = existing?.id ?: ServerConfig.newId(),
                type = type,
                name = dlg.name.text.toString().trim().ifEmpty { host },
                host = host,
                port = dlg.port.text.toString().toIntOrNull() ?: 0,
                share = if (isSmb) dlg.share.text.toString().trim().trim('/', '\\') else "",
                user = if (anon) "" else dlg.user.text.toString().trim(),
                password = if (anon) "" else dlg.password.text.toString(),
                domain = if (isSmb) dlg.domain.text.toString().trim() else "")
            ServerStore.save(cfg)
            dialog.dismiss()
            pane.open(Location.Dir(cfg.rootPath))
        }
    }

    /**
     * Only the layouts are disabled, so typed user and password text stays in place, but edit
     * discards it on save while guest is checked.
     */
    private fun syncGuest(d: DialogServerBinding) {
        val anon = d.guest.isChecked
        d.userLayout.isEnabled = !anon
        d.passwordLayout.isEnabled = !anon
    }

    // ---- LAN scan ---------------------------------------------------------

    /** The phone's own /24 prefix, e.g. "192.168.1". Prefers the Wi-Fi
     *  (wlan) interfaces. */
    private fun localSubnet(): String? {
        // An absent interface list becomes empty. Sorting puts wlan interfaces first, and the
        // stable sort keeps the others in their system order.
        val candidates = NetworkInterface.getNetworkInterfaces()?.toList()
            .orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
        for (nif in candidates) {
            for (addr in nif.inetAddresses.toList()) {
                if (addr is Inet4Address && addr.isSiteLocalAddress) {
                    return addr.hostAddress?.substringBeforeLast('.')
                }
            }
        }
        return null
    }

    private fun scan(pane: Pane, results: LinearLayout, btn: MaterialButton) {
        val act = pane.act
        val inflater = LayoutInflater.from(act)
        results.removeAllViews()
        val prefix = localSubnet()
        if (prefix == null) {
            results.addView(hint(pane, "Connect to Wi-Fi first."))
            return
        }
        // The button stays disabled until the scan ends, so a second scan cannot start over the
        // first.
        btn.isEnabled = false
        btn.text = "Scanning…"
        act.lifecycleScope.launch {
            val hits = withContext(Dispatchers.IO) {
                // All 254 probes are launched at once, but the semaphore lets only 48 open sockets
                // at a time. A silent host can cost two 400 ms timeouts.
                val sem = Semaphore(48)
                coroutineScope {
                    (1..254).map { host ->
                        async {
                            sem.withPermit {
                                val ip = "$prefix.$host"
                                val smb = open(ip, SMBClient.DEFAULT_PORT)
                                // FTP is tried only when SMB is closed, so a host with both is
                                // listed as shared folders.
                                val ftp = !smb && open(ip, FTP.DEFAULT_PORT)
                                if (smb || ftp) {
                                    val name = runCatching {
                                        // A failed reverse lookup falls back to the plain IP.
                                        InetAddress.getByName(ip).canonicalHostName
                                    }.getOrDefault(ip)
                                    Triple(ip, smb, name)
                                } else null
                            }
                        }
                    }.awaitAll().filterNotNull()
                }
            }
            // Runs after withContext returns, back in the lifecycle scope's coroutine, where the
            // views are updated.
            btn.isEnabled = true
            btn.text = "Scan again"
            if (hits.isEmpty()) {
                results.addView(hint(pane, "No computers with file sharing found on $prefix.x"))
                return@launch
            }
            for ((ip, smb, name) in hits) {
                val row = ItemFileBinding.inflate(inflater, results, false)
                row.name.text = if (name != ip) name else ip
                row.details.text = (if (smb) "Shared folders" else "FTP") +
                    " · $ip · tap to add"
                row.icon.setImageResource(if (smb) R.drawable.ic_lan else R.drawable.ic_server)
                row.icon.imageTintList = ColorStateList.valueOf(0xFF3949AB.toInt())
                // Opens the add dialog for the detected type, with no existing server and the
                // scanned IP as the host.
                row.root.setOnClickListener { edit(pane, if (smb) "smb" else "ftp", null, ip) }
                results.addView(row.root)
            }
        }
    }

    /** True if [ip]:[port] accepts a TCP connection within 400 ms. */
    private fun open(ip: String, port: Int): Boolean = try {
        // use closes the socket whether or not connect succeeds. A refused connection, a timeout
        // or a bad address throws, and the catch turns that into false.
        Socket().use { it.connect(InetSocketAddress(ip, port), 400) }
        true
    } catch (_: Exception) {
        false
    }
}
