package com.dorvivio.diskdiggerpro

import android.content.Intent
import android.os.Looper
import app.util.SuperuserShell
import org.robolectric.RuntimeEnvironment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Runs the main looper until cond holds, while the app's background threads work. */
fun waitUntil(timeoutMs: Long = 30000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The texts of the shown text views and buttons under v, in layout order. */
fun shownTexts(v: View): List<String> {
    if (v.visibility != View.VISIBLE) return emptyList()
    if (v is TextView) return listOf(v.text.toString()).filter { it.isNotBlank() }
    if (v !is ViewGroup) return emptyList()
    return (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
}

/** The mount table the stand-in `mount` prints (target/mount-table, set through $MOUNT_TABLE). */
fun writeMountTable(text: String?) {
    val f = File(System.getenv("MOUNT_TABLE"))
    if (text == null) f.delete() else f.writeText(text)
}

/**
 * Starts the main screen as Android does, on a phone whose storage has its usual external
 * directory, and lets the device list finish.
 */
fun startMainScreen(): DiskDiggerActivity = startMainScreenController().get()

/** startMainScreen(), keeping the controller to move the screen through its lifecycle. */
fun startMainScreenController(): ActivityController<DiskDiggerActivity> {
    ShadowEnvironment.addExternalDir("emulated")
    val controller = Robolectric.buildActivity(DiskDiggerActivity::class.java).setup()
    val progress = controller.get().findViewById<View>(R.id.detailsProgress)
    waitUntil { progress.visibility == View.VISIBLE }
    waitUntil { progress.visibility != View.VISIBLE }
    return controller
}

/**
 * Opens the results screen on a device scan of the image (read through the root daemon), with the
 * given formats selected, and waits until the scan has finished.
 */
fun scanImage(image: File, vararg extensions: String = arrayOf("JPG")): DigDeeperActivity {
    SuperuserShell.instance.startDaemon(RuntimeEnvironment.getApplication())
    val app = DiskDiggerApplication.instance
    for (format in app.extensionHandlers) format.isSelected = format.extension in extensions
    val intent = Intent(app, DigDeeperActivity::class.java).putExtra("device", image.path).putExtra("mount", "")
    val activity = Robolectric.buildActivity(DigDeeperActivity::class.java, intent).setup().get()
    waitUntil { !app.hasTask() }
    return activity
}
