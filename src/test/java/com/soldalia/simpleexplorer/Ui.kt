package com.soldalia.simpleexplorer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the app as a user would: its start, the main looper, and the texts on screen. */
object Ui {
    val app get() = RuntimeEnvironment.getApplication()

    /** The phone (stand-in) is booted, then MainActivity starts from the launcher's intent. */
    fun start(allFiles: Boolean = true, before: () -> Unit = {}): MainActivity {
        Device.boot(app, allFiles)
        before()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().also { idle() }
    }

    /** Runs the main looper until [done] holds (background work included), at most 10 s. */
    fun idle(done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + if (done()) 0 else 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
