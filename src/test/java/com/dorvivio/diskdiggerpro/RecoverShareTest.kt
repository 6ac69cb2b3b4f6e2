package com.dorvivio.diskdiggerpro

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.notification.FileInfo
import app.scan.ui.FileCardView
import app.util.AppUtil
import filetype.JpegFormat
import filetype.JpgFileType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class RecoverShareTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = DiskDiggerApplication.instance
    private val photo = jpeg(64, 48)
    private val sound = wav(3000)

    @After
    fun stopScan() = app.stopSearch()

    /** The results screen after a scan of an image holding the photo and the sound. */
    private fun scanned(): DigDeeperActivity {
        app.isSizeFilterEnabled = false
        val image = diskImage(tmp.newFile("disk.img"), 262144, mapOf(4096L to photo, 131072L to sound))
        return scanImage(image, "JPG", "WAV")
    }

    private fun cards(activity: DigDeeperActivity): List<FileCardView> {
        val list = activity.findViewById<RecyclerView>(R.id.progressList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) as FileCardView }
    }

    /** The screen's own recover button (the cards hold buttons with the same id). */
    private fun recoverButton(activity: DigDeeperActivity): View =
        (activity.findViewById<View>(R.id.toolbar).parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }

    /**
     * The bytes behind a URI, read through the app's resolver. Robolectric's pipe is a file that
     * the provider's copy thread fills, so the read waits for the expected count. The pipe is left
     * open: closing a ParcelFileDescriptor on the JVM needs java.io opened to Robolectric.
     */
    private fun read(uri: Uri, count: Int): ByteArray {
        val input = app.contentResolver.openInputStream(uri)!!
        waitUntil { input.available() >= count }
        return input.readBytes()
    }

    /** Clicks the card's action button and then the popup item with the given id. */
    private fun popup(card: FileCardView, id: Int) {
        card.findViewById<View>(R.id.actionButton).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }, 0)
    }

    /** The intent inside the chooser the screen started. */
    private fun chosen(activity: DigDeeperActivity): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** The job: mark both found files, pick a folder in the dialog, get both files and the notice. */
    @Test
    fun recoversMarkedFilesIntoChosenFolder() {
        val activity = scanned()
        val folder = File(Environment.getExternalStorageDirectory(), "Recovered").apply { mkdirs() }
        for (card in cards(activity)) card.getChildAt(0).performClick()
        recoverButton(activity).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val dirs = dialog.findViewById<ListView>(R.id.directory_list)!!
        val row = (0 until dirs.adapter.count).first {
            dirs.adapter.getView(it, null, dirs).findViewById<TextView>(R.id.item_name).text == "Recovered"
        }
        dirs.performItemClick(null, row, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = app.getString(R.string.found_files_title)
        waitUntil { shadowOf(manager).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        assertArrayEquals(photo, File(folder, "4096.jpg").readBytes())
        assertArrayEquals(sound, File(folder, "131072.wav").readBytes())
        assertEquals(listOf("131072.wav", "4096.jpg"), folder.list()!!.sorted())
        assertEquals("2 files saved. Saved to ${folder.path}",
            shadowOf(manager).allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /** Share and open from a card's popup: the intents carry the provider's URI, which reads back the bytes. */
    @Test
    fun sharesAndOpensThroughContentProvider() {
        val activity = scanned()
        val (photoCard, soundCard) = cards(activity)

        popup(photoCard, R.id.menuShare)
        val share = chosen(activity)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/jpeg", share.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(photo, read(uri, photo.size))

        popup(soundCard, R.id.menuOpen)
        val open = chosen(activity)
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("audio/wav", open.type)
        assertArrayEquals(sound, read(open.data!!, sound.size))
    }

    /** A file-system item (a JPEG inside a cache file) is recovered from its path at its offset. */
    @Test
    fun recoversFileItemFromItsPathAtItsOffset() {
        app.isSizeFilterEnabled = false
        val storage = Environment.getExternalStorageDirectory()
        File(storage, "app.cache").writeBytes(ByteArray(100) + photo + ByteArray(50))
        val quickScan = Intent(app, DigDeeperActivity::class.java).putExtra("device", "").putExtra("mount", "")
        val activity = Robolectric.buildActivity(DigDeeperActivity::class.java, quickScan).setup().get()
        waitUntil { !app.hasTask() }

        popup(cards(activity).single(), R.id.menuRecover)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val saved = File(storage, "appcache.100.jpg")
        waitUntil { saved.length() == photo.size.toLong() }
        assertArrayEquals(photo, saved.readBytes())
    }

    /** Recover with nothing marked only warns; no folder dialog follows. */
    @Test
    fun recoverWithoutMarkedFilesWarns() {
        val activity = Robolectric.buildActivity(DigDeeperActivity::class.java).setup().get()
        recoverButton(activity).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.no_files_marked), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(dialog.findViewById<View>(R.id.directory_list))
    }

    /** File names and provider answers for items on the disk image (type 0) and in files (type 1). */
    @Test
    fun fileNamesAndProviderRules() {
        val jpg = JpgFileType()
        val onDisk = FileInfo(jpg, jpg.extensions[0], 4096).apply { size = 1908 }
        val within = JpegFormat()
        // The '+' in the name must survive the URI's encoding.
        val cache = tmp.newFile("thumbs+1.cache").apply { writeBytes(ByteArray(100) + photo + ByteArray(50)) }
        val inFile = FileInfo(within, within.extensions[0], 100).apply { path = cache.path; size = photo.size.toLong() }
        assertEquals("4096.jpg", AppUtil.buildFileName(onDisk))
        assertEquals("thumbs+1cache.100.jpg", AppUtil.buildFileName(inFile))

        for ((item, name) in listOf(onDisk to "4096.jpg", inFile to "thumbs+1cache.100.jpg")) {
            val uri = DiskDiggerContentProvider.buildContentUri(app, DiskDiggerContentProvider.buildRecordKey(item))
            app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
                c.moveToFirst()
                assertEquals(name, c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
                assertEquals(item.size, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
            }
        }
        // A file's item reads from its path at its offset.
        val uri = DiskDiggerContentProvider.buildContentUri(app, DiskDiggerContentProvider.buildRecordKey(inFile))
        assertArrayEquals(photo, read(uri, photo.size))

        // A URI of another authority is refused.
        val foreign = Uri.parse("content://media/external/4096.jpg%3A4096%3A1908%3A0")
        val provider = DiskDiggerContentProvider()
        assertThrows(FileNotFoundException::class.java) { provider.openFile(foreign, "r") }
        assertThrows(RuntimeException::class.java) { provider.query(foreign, null, null, null, null) }
    }
}
