/*
 * Robolectric tests of the results screen that a finished scan opens. Most tests write a disk
 * image with JPEGs planted at known offsets and pass it to scanImage, which returns once the app
 * reports no running task. They then read the activity's views, menu and fields. State lives on
 * the application singleton: the size filter, the open disk reader, the results-screen flag, the
 * found list and the clean-up results. Later activities in a test read that state too, so the
 * order of steps inside a test matters.
 */
package com.dorvivio.diskdiggerpro

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.scan.ui.FileCardView
import app.thumbs.ThumbnailEntry
import com.dorvivio.diskdiggerpro.wipe.WipeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultsScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter rather than a stored value, so every use reads DiskDiggerApplication.instance as it
     * stands at that moment.
     */
    private val app get() = DiskDiggerApplication.instance

    /** The cards the grid shows, after a layout pass. */
    private fun cards(activity: DigDeeperActivity): List<FileCardView> {
        val list = activity.findViewById<RecyclerView>(R.id.progressList)
        // Nothing lays out the list by itself here, and a RecyclerView creates its children only
        // during layout. Measuring and laying it out at 320 by 2000 pixels makes the cards exist.
        // Only the cards bound in that area are returned, not every found file.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) as FileCardView }
    }

    private fun text(activity: DigDeeperActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Job: a finished scan's files as cards with thumbnails, the count, and marking by click. */
    @Test
    fun resultsShowFoundFilesAndMarkThemByClick() {
        app.isSizeFilterEnabled = false // the default 100000-byte minimum would hide these small JPEGs
        // A 1 MiB image (1 shl 20 = 1048576 bytes) with JPEGs at offsets 4096, 65536 and 200704,
        // each starting inside the image.
        val image = diskImage(tmp.newFile("disk.img"), 1L shl 20,
            mapOf(4096L to jpeg(), 65536L to jpeg(80, 60), 200704L to jpeg(96, 72)))
        val activity = scanImage(image)

        // All three cards fit in the 320 by 2000 area, so the card count equals the number of
        // found files.
        assertEquals(3, cards(activity).size)
        assertEquals("Files found: 3", text(activity, R.id.countText))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressIndicator).visibility)
        // Thumbnails arrive from background work, so the main looper is pumped until no card still
        // shows the placeholder drawable.
        waitUntil { cards(activity).all { shadowOf(it.findViewById<ImageView>(R.id.thumbnail).drawable).createdFromResId != R.drawable.thumb_placeholder } }

        // Card 1 is checked against foundFiles[1] below, so card order follows the found list. The
        // card's first child is the area that toggles marking, and the second click at the end
        // unmarks it, so the count text returns.
        val card = cards(activity)[1]
        card.getChildAt(0).performClick()
        assertEquals(R.drawable.ic_checked, shadowOf(card.findViewById<ImageView>(R.id.selectIcon).drawable).createdFromResId)
        assertEquals("1 selected", text(activity, R.id.countText))
        assertEquals(1, activity.countMarkedFiles())
        assertTrue(activity.foundFiles[1].isSelected)
        card.getChildAt(0).performClick()
        assertEquals("Files found: 3", text(activity, R.id.countText))
    }

    /** No extras re-attach to the open scan; back ends it, clears the flag and finishes; clean-up follows a file-system scan. */
    @Test
    fun noExtrasReattachToTheOpenScanAndBackEndsIt() {
        app.isSizeFilterEnabled = false
        val scanned = scanImage(diskImage(tmp.newFile("disk.img"), 1L shl 20, mapOf(0L to jpeg())))
        // Kept so the next check can show that the new screen reuses the open reader instead of
        // opening another.
        val reader = app.diskImage

        // Built with no intent extras, so there is no device to scan and the screen attaches to
        // the scan that is already open.
        val attached = Robolectric.buildActivity(DigDeeperActivity::class.java).setup().get()
        assertSame(reader, app.diskImage)
        assertEquals(scanned.foundFiles, attached.foundFiles)
        assertTrue(app.isResultsScreenOpen)

        // Back drops the reader, clears the results-screen flag and finishes the screen.
        attached.onBackPressed()
        assertNull(app.diskImage)
        assertFalse(app.isResultsScreenOpen)
        assertTrue(attached.isFinishing)

        // The found items stay; with clean-up results and no disk image the menu offers clean-up, not wipe.
        app.getResults().add(ThumbnailEntry(tmp.newFile("cache.bin"), listOf(attached.foundFiles[0])))
        // Built after the disk reader was cleared, with one clean-up entry added to the results,
        // so this screen is treated as following a file-system scan.
        val fsScan = Robolectric.buildActivity(DigDeeperActivity::class.java).setup().get()
        // Pumping the main looper lets work queued during setup run before the menu's visibility
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = fsScan.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.menuCleanUp).isVisible)
        assertFalse(menu.findItem(R.id.menuWipe).isVisible)
        shadowOf(fsScan).clickMenuItem(R.id.menuCleanUp)
        assertEquals(CleanUpActivity::class.java.name, shadowOf(fsScan).nextStartedActivity.component!!.className)
    }

    /** A scan that cannot start is reported, and the screen shows no results. */
    @Test
    fun aScanThatCannotStartIsReported() {
        // The image is only one JPEG long, so the scan refuses to start and reports that the
        // partition is too small.
        val tooSmall = tmp.newFile("small.img").apply { writeBytes(jpeg()) }
        val activity = scanImage(tooSmall)
        // Lets the posted notice dialog and toast appear before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.noticeMessage), notice.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Partition too small. Not worth scanning.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressIndicator).visibility)
    }

    /** Recover guard, mark all / none, the card's popup, preview, and wipe after a device scan. */
    @Test
    fun buttonsAndMenuActOnTheFoundFiles() {
        app.isSizeFilterEnabled = false
        val activity = scanImage(diskImage(tmp.newFile("disk.img"), 1L shl 20, mapOf(0L to jpeg(), 65536L to jpeg())))
        val shadow = shadowOf(activity)

        // The screen's recover button is reached as the last child of the header's parent, because
        // cards carry buttons with the same id.
        val bottom = activity.findViewById<View>(R.id.header).parent as ViewGroup
        bottom.getChildAt(bottom.childCount - 1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.no_files_marked), warning.findViewById<TextView>(android.R.id.message)!!.text.toString())
        warning.dismiss()

        shadow.clickMenuItem(R.id.menuSelectAll)
        assertEquals("2 selected", text(activity, R.id.countText))
        shadow.clickMenuItem(R.id.menuSelectNone)
        assertEquals(0, activity.countMarkedFiles())

        val card = cards(activity)[0]
        card.findViewById<View>(R.id.actionButton).performClick()
        // The card's action button opens a popup whose items must be exactly Recover, Share and
        // Open, in that order.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        assertEquals(listOf(R.id.menuRecover, R.id.menuShare, R.id.menuOpen),
            (0 until popup.adapter.count).map { (popup.adapter.getItem(it) as MenuItem).itemId })
        // A long click opens the preview sheet and records the pressed item as the app's last
        // item.
        card.getChildAt(0).performLongClick()
        waitUntil { activity.supportFragmentManager.fragments.any { it is PreviewSheetFragment } }
        assertSame(activity.foundFiles[0], app.getLastItem())

        // After a device scan: wipe, no clean-up.
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertFalse(menu.findItem(R.id.menuCleanUp).isVisible)
        assertTrue(menu.findItem(R.id.menuWipe).isVisible)
        shadow.clickMenuItem(R.id.menuWipe)
        val wipe = shadow.nextStartedActivity
        assertEquals(WipeActivity::class.java.name, wipe.component!!.className)
        // The wipe screen is started with fromFullScan set to true because this screen came from a
        // device scan.
        assertTrue(wipe.getBooleanExtra("fromFullScan", false))
    }

    /** On a screen wide and tall enough for many cards, every shown card's thumbnail is loaded and stays cached. */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    fun thumbnailsOfAllShownCardsStayCached() {
        app.isSizeFilterEnabled = false
        // Sixteen JPEGs at multiples of 65536 (0 up to 983040), each well inside the 1 MiB image.
        val activity = scanImage(diskImage(tmp.newFile("disk.img"), 1L shl 20, (0L until 16L).associate { it * 65536 to jpeg() }))
        shadowOf(Looper.getMainLooper()).idle()
        // An inclusive range of the adapter positions currently on screen.
        val shown = (activity.firstVisiblePosition..activity.lastVisiblePosition).toList()
        assertTrue(shown.size > 7)
        waitUntil { activity.thumbnailCache.keys.containsAll(shown) }
        // 40 rounds of 25 ms give about a second of pumping. Every shown position must stay in the
        // cache in each round, so any eviction caused by later loads fails the test.
        repeat(40) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.thumbnailCache.keys.containsAll(shown))
        }
    }
}
