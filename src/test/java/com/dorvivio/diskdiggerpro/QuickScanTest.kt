package com.dorvivio.diskdiggerpro

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.notification.FileInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class QuickScanTest {
    private val app get() = DiskDiggerApplication.instance
    private val storage get() = Environment.getExternalStorageDirectory()
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun stop() {
        app.stopSearch()
        opened.forEach { it.pause().stop().destroy() }
    }

    /** A JPEG padded with a comment segment to pass the results screen's 10000-byte minimum. */
    private fun bigJpeg(date: String? = null): ByteArray {
        val j = jpeg(date = date)
        return j.copyOfRange(0, 2) + byteArrayOf(-1, -2, 0x2E, 0xE0.toByte()) + ByteArray(11998) + j.copyOfRange(2, j.size)
    }

    private fun put(path: String, bytes: ByteArray): File =
        File(storage, path).also { it.parentFile!!.mkdirs(); it.writeBytes(bytes) }

    /** Presses the main screen's button, opens the results screen it asks for, waits for the scan. */
    private fun scanFrom(main: DiskDiggerActivity, button: Int): DigDeeperActivity {
        main.findViewById<View>(button).performClick()
        val results = Robolectric.buildActivity(DigDeeperActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().also { opened += it }.get()
        waitUntil { !app.hasTask() }
        shadowOf(Looper.getMainLooper()).idle()
        return results
    }

    /** (path under the storage, offset, size) of each item, sorted. */
    private fun found(items: List<FileInfo>) =
        items.map { Triple(File(it.path).relativeTo(storage).path, it.offset, it.size) }.sortedBy { it.toString() }

    /** Photo scan, then video scan, from the main screen's buttons. */
    @Test
    fun photoAndVideoScansListFoundFiles() {
        writeMountTable("")
        val photo = bigJpeg()
        val size = photo.size.toLong()
        put("DCIM/Camera/a.jpg", photo)
        // A minimal MP4: an ftyp box, then an mdat box up to 20000 bytes.
        put("Movies/b.mp4", ByteBuffer.allocate(20000).putInt(20).put("ftypisom".toByteArray()).putInt(0x200)
            .put("isom".toByteArray()).putInt(19980).put("mdat".toByteArray()).array())
        val cache = ByteArray(60000)
        photo.copyInto(cache, 100)
        photo.copyInto(cache, 30000)
        put("DCIM/.thumbnails/cache.bin", cache)
        val main = startMainScreen()

        var results = scanFrom(main, R.id.saveButton)
        assertEquals(listOf(Triple("DCIM/.thumbnails/cache.bin", 100L, size), Triple("DCIM/.thumbnails/cache.bin", 30000L, size),
            Triple("DCIM/Camera/a.jpg", 0L, size)), found(results.foundFiles))
        assertEquals(results.getString(R.string.foundCount, 3), results.findViewById<TextView>(R.id.countText).text.toString())

        results = scanFrom(main, R.id.cancelButton)
        assertEquals(listOf(Triple("Movies/b.mp4", 0L, 20000L)), found(results.foundFiles))
    }

    /**
     * Maps cache folders are not entered, folders deeper than 12 levels are not read, files of
     * size 0 and JPEG headers with no image behind them are dropped; a JPEG inside a file is found
     * at its offset wherever it lies, across the 512 KiB halves the file is read in; dates come
     * from Exif or from the file.
     */
    @Test
    fun scanRules() {
        val photo = bigJpeg()
        val dated = bigJpeg("2021:03:04 05:06:07")
        val deepPath = (1..12).joinToString("/") { "d$it" } + "/deep.jpg"
        put("Android/data/com.google.android.apps.maps/cache/m.jpg", photo)
        val deep = put(deepPath, photo)
        put((1..13).joinToString("/") { "d$it" } + "/deeper.jpg", photo)
        put("DCIM/empty.jpg", ByteArray(0))
        val blob = ByteArray(1_200_000)
        photo.copyInto(blob, 524_286)
        dated.copyInto(blob, 1_100_000)
        byteArrayOf(-1, -40, -1, -32, 0, 16).copyInto(blob, 1_150_000)
        put("Download/blob.bin", blob)

        app.startScan("", "")
        waitUntil { !app.hasTask() }
        val items = app.getFoundItems()
        assertEquals(listOf(Triple("Download/blob.bin", 1_100_000L, dated.size.toLong()),
            Triple("Download/blob.bin", 524_286L, photo.size.toLong()), Triple(deepPath, 0L, photo.size.toLong())), found(items))
        assertEquals(SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2021:03:04 05:06:07")!!.time,
            items.single { it.offset == 1_100_000L }.date)
        assertEquals(deep.lastModified(), items.single { it.offset == 0L }.date)
        assertEquals(listOf("blob.bin" to true, "deep.jpg" to false),
            app.getResults().map { File(it.path).name to it.isMultiple }.sortedBy { it.first })
    }

    /** The scan adds to the results under the lock that the clean-up screen reads them under. */
    @Test
    fun scanAddsResultsUnderTheReadersLock() {
        put("DCIM/a.jpg", bigJpeg())
        synchronized(app.getResults()) {
            app.startScan("", "")
            Thread.sleep(1000)
            assertEquals(0, app.getResults().size)
        }
        waitUntil { !app.hasTask() }
        assertEquals(1, app.getResults().size)
    }
}
