/*
 * Robolectric tests of the clean-up screen. Before each test, files plants a cache file and a
 * photo on emulated external storage. Each test then runs a scan through the application
 * singleton, opens the clean-up activity, and drives its tabs, rows, confirmation dialogs and help
 * tips with real clicks, idling the main looper between steps. Deletions are checked three ways:
 * on disk, in the tab title counts, and in the application's found items. Every activity started
 * through open is recorded in opened so stop can tear it down after the scan is stopped.
 */
package com.dorvivio.diskdiggerpro

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.prefs.AppSettings
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CleanUpTest {
    /**
     * Both are getters, so each access reads the current application instance and main looper
     * shadow instead of holding one from an earlier test.
     */
    private val app get() = DiskDiggerApplication.instance
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var cacheFile: File
    private lateinit var photo: File
    /**
     * Controllers of the activities started through open, in start order; stop walks them all.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** A thumbnail cache holding two JPEGs (a favorite) and a photo (a result). */
    @Before
    fun files() {
        // 20000 zero bytes with one JPEG copied at offset 10 and another at 9000. copyInto throws
        // if a copy would run past the end. The tests expect this file to appear as a single
        // Favorites entry.
        val cache = ByteArray(20000)
        jpeg().copyInto(cache, 10)
        jpeg().copyInto(cache, 9000)
        cacheFile = put("DCIM/.thumbnails/cache.bin", cache)
        photo = put("DCIM/a.jpg", jpeg())
    }

    @After
    fun stop() {
        // Stops any scan still running, so the next test starts with no task, then drives each
        // opened activity through pause, stop and destroy.
        app.stopSearch()
        opened.forEach { it.pause().stop().destroy() }
    }

    /** Starts an activity as Android does; it is closed after the test, which ends its thumbnail thread. */
    private fun <T : Activity> open(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    /**
     * The path is resolved under external storage. Missing parent folders are created and an
     * existing file is overwritten.
     */
    private fun put(path: String, bytes: ByteArray): File =
        File(Environment.getExternalStorageDirectory(), path).also { it.parentFile!!.mkdirs(); it.writeBytes(bytes) }

    /** Runs the file-system scan as the results screen starts it, then opens the clean-up screen. */
    private fun scanAndOpen(): CleanUpActivity {
        // Blocks until the application reports no task, so the clean-up screen always opens on a
        // finished scan.
        app.startScan("", "")
        waitUntil { !app.hasTask() }
        return open(CleanUpActivity::class.java, null)
    }

    private fun rows(activity: CleanUpActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Waits for at least one laid-out child. The result holds only attached rows, not every
        // adapter item.
        waitUntil { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun tabTitles(activity: CleanUpActivity) =
        activity.findViewById<TabLayout>(R.id.tabs).let { tabs -> (0..1).map { tabs.getTabAt(it)!!.text.toString() } }

    /**
     * Idling after the click lets the dialog's action, and any dialog it opens, run before the
     * next step. Deletion asks twice, so tests call this twice.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
    }

    /** The shown tip's title, after the tip is dismissed again; null when none is shown. */
    private fun takeTip(activity: CleanUpActivity): String? {
        val decor = activity.window.decorView as ViewGroup
        // Only direct children of the decor view are searched; singleOrNull gives null for zero
        // tips and also for more than one.
        val tip = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<TapTargetView>().singleOrNull() ?: return null
        tip.dismiss(false)
        looper.idleFor(Duration.ofSeconds(1))
        // The title is read by reflection from the view's private field, after one second of
        // looper time has let the dismissal run.
        return TapTargetView::class.java.getDeclaredField("title").apply { isAccessible = true }.get(tip).toString()
    }

    /** Photo scan from the main screen, clean up from its results: mark the cache file and delete it. */
    @Test
    fun deleteMarkedEntry() {
        writeMountTable("")
        val main = startMainScreen()
        main.findViewById<View>(R.id.saveButton).performClick()
        // The results activity is built from the intent the main screen started, as the system
        // would deliver it.
        val results = open(DigDeeperActivity::class.java, shadowOf(main).nextStartedActivity)
        waitUntil { !app.hasTask() }
        looper.idle()
        val item = results.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menuCleanUp)
        assertTrue(item.isVisible)
        results.onOptionsItemSelected(item)
        val activity = open(CleanUpActivity::class.java, shadowOf(results).nextStartedActivity)
        val title = activity.findViewById<TextView>(R.id.title)
        // The Favorites tab, position 0, is selected first and holds the cache file's entry;
        // Results holds the photo.
        assertEquals(listOf("Favorites (1)", "Results (1)"), tabTitles(activity))
        assertEquals(0, activity.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)

        val row = rows(activity).single()
        val thumb = row.findViewById<ImageView>(R.id.thumbnail)
        // Identity check: the row shows the very drawable the activity cached for entry 0.
        waitUntil { thumb.drawable === activity.thumbnailCache[0] }
        // The loader draws the records of a grouped entry into one 240-pixel square.
        assertEquals(240, (thumb.drawable as BitmapDrawable).bitmap.width)
        // One click marks the row, which the title then counts.
        row.findViewById<View>(R.id.frame).performClick()
        assertEquals(activity.getString(R.string.selectedCount, 1), title.text.toString())
        activity.findViewById<View>(R.id.primaryButton).performClick()
        looper.idle()
        confirm()
        confirm()
        waitUntil { title.text.toString() == activity.getString(R.string.deleteFinished) }
        // Only the marked cache file is gone; the photo stays and is the only found item left.
        assertFalse(cacheFile.exists())
        assertTrue(photo.exists())
        assertEquals(listOf("Favorites (0)", "Results (1)"), tabTitles(activity))
        assertEquals(listOf(photo.path), app.getFoundItems().map { it.path })
    }

    /**
     * Long press previews a single file only; deleting with nothing marked says so; a row's own
     * menu deletes that row's file after both confirmations.
     */
    @Test
    fun previewNothingMarkedAndRowMenu() {
        val activity = scanAndOpen()
        val sheet = { activity.supportFragmentManager.findFragmentByTag("bottom_sheet_fragment") }
        rows(activity).single().findViewById<View>(R.id.frame).performLongClick()
        looper.idle()
        // The Favorites entry is grouped, so a long press opens no preview sheet.
        assertNull(sheet())

        activity.findViewById<View>(R.id.primaryButton).performClick()
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.nothingSelected),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.dismiss()

        // Tab 1 (Results) holds the single photo, which does get a preview.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        looper.idle()
        val row = rows(activity).single()
        row.findViewById<View>(R.id.frame).performLongClick()
        looper.idle()
        assertTrue(sheet() is PreviewSheetFragment)

        row.findViewById<View>(R.id.action).performClick()
        (shadowOf(activity.application).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        looper.idle()
        confirm()
        confirm()
        waitUntil { !photo.exists() }
        assertTrue(cacheFile.exists())
        assertEquals(listOf("Favorites (1)", "Results (0)"), tabTitles(activity))
    }

    /**
     * The hint points at Help five seconds after the screen opens, once; Help then shows the tips
     * in turn (delete button, each tab, a row's delete button) and starts over.
     */
    @Test
    fun helpTips() {
        val activity = scanAndOpen()
        // The hint appears only after five seconds of looper time and turns the tooltip setting
        // off, so it is shown once.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(activity.getString(R.string.helpHintTitle), takeTip(activity))
        assertFalse(AppSettings.instance.isHelpTooltipEnabled)

        val help = activity.findViewById<Toolbar>(R.id.tabbedToolbar).menu.findItem(R.id.menuHelp)
        // Five Help presses: four distinct tips, then the fifth starts over at the first.
        val titles = (1..5).map {
            activity.onOptionsItemSelected(help)
            looper.idle()
            takeTip(activity)
        }
        assertEquals(listOf(R.string.tutorialDeleteTitle, R.string.tutorialFirstTabTitle, R.string.tutorialSecondTabTitle,
            R.string.tutorialItemDeleteTitle, R.string.tutorialDeleteTitle).map { activity.getString(it) }, titles)
    }
}
