package com.soldalia.simpleexplorer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.soldalia.simpleexplorer.stubs.Device
import com.soldalia.simpleexplorer.stubs.UsbDrive
import com.soldalia.simpleexplorer.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: boots the app in Robolectric as the launcher would (App, then
 * MainActivity from its launcher intent), lets the main looper run, prints the texts shown on
 * screen and writes target/screen.png. The phone has a USB drive plugged in (stubs/UsbDrive).
 * -Dstart.allFiles=false starts without all-files access.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val storage = Device.boot(app, allFiles = System.getProperty("start.allFiles") != "false")
        UsbDrive.plugIn(app, "1A2B-3C4D", File(storage.parentFile, "usb-drive"))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val act = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = act.window.decorView
        printTexts(root)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png (${root.width}×${root.height})")
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
