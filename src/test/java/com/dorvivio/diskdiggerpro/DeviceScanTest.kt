/*
 * Robolectric tests for scanning raw device images. A disk image is written to a temporary folder
 * and listed in a written mount table, so the main screen shows it as a device row. The format
 * dialog picks which extensions to seek, and the results activity runs the scan until the
 * application has no task. Other tests check how mount entries are filtered and ordered into rows,
 * and how DiskReader reads through the superuser daemon, including after the daemon restarts. Any
 * scan still running is stopped after each test.
 */
package com.dorvivio.diskdiggerpro

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtil
import app.util.DiskReader
import app.util.SuperuserShell
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceScanTest {
    /**
     * Each test gets fresh files, removed after it.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = DiskDiggerApplication.instance

    @After
    fun stopScan() = app.stopSearch()

    /** Clicks the device row at index on the main screen and returns the format dialog. */
    private fun openFormatDialog(main: DiskDiggerActivity, index: Int): AlertDialog {
        // index is the row's position in the panel, which is sorted and not in mount-table order.
        main.findViewById<ViewGroup>(R.id.panel).getChildAt(index).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Clicks the row of the format in the dialog's list, as the user toggles it. */
    private fun toggle(dialog: AlertDialog, format: String) {
        val list = dialog.findViewById<RecyclerView>(R.id.formatList)!!
        // Assumes the dialog lists formats in the same order as extensionHandlers.
        val index = app.extensionHandlers.indexOfFirst { it.extension == format }
        // Scrolling and idling first lets the RecyclerView create the holder; an off-screen
        // position has none, and the !! below would throw.
        list.scrollToPosition(index)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    private fun pressOk(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The job: list the mounted image, pick it, choose formats, scan, find every planted file. */
    @Test
    fun scanOfPickedDeviceFindsEachPlantedFile() {
        val jpg = jpeg(date = "2021:05:06 07:08:09")
        val mp4 = isoMedia("mp42", "moov", "mdat")
        val docx = zip("word/document.xml" to "<w:document/>")
        // Spread over three 1 MB read windows, one across a window's edge, the last in the final sector.
        val samples = mapOf(4096L to jpg, 700416L to png(), 1049088L to mp4, 2096128L to pdf(3000), 2621440L to docx,
            (3L shl 20) - 512 to png())
        val image = diskImage(tmp.newFile("card.img"), 3L shl 20, samples)
        // Each line gives device path, mount point, file system type and options.
        writeMountTable("${image.path} /mnt/sdcard vfat rw\n")
        val main = startMainScreen()

        val dialog = openFormatDialog(main, 0)
        // JPG is never toggled yet is found, so it starts ticked; these toggles add four more.
        for (format in listOf("PNG", "MP4", "PDF", "DOCX")) toggle(dialog, format)
        pressOk(dialog)
        assertFalse(dialog.isShowing)
        val intent = shadowOf(main).nextStartedActivity
        Robolectric.buildActivity(DigDeeperActivity::class.java, intent).setup()
        waitUntil { !app.hasTask() }

        val formats = listOf("JPG", "PNG", "MP4", "PDF", "DOCX", "PNG")
        // Finds are expected in offset order with sizes equal to each sample's length. The second
        // PNG repeats the format, so formats is indexed alongside the map.
        assertEquals(samples.entries.mapIndexed { i, (offset, bytes) -> Triple(formats[i], offset, bytes.size.toLong()) },
            app.getFoundItems().map { Triple(it.format.extension, it.offset, it.size) })
        // The name is the EXIF date with colons turned into dashes.
        assertEquals("2021-05-06 07-08-09", app.getFoundItems()[0].name)
        assertTrue(app.isScanComplete)
    }

    @Test
    fun deviceListKeepsOpenableDevicesRemovableAndInternalFirst() {
        val size = 1L shl 20
        val other = diskImage(tmp.newFile(), size, emptyMap())
        val data = diskImage(tmp.newFile(), size, emptyMap())
        val card = diskImage(tmp.newFile(), size, emptyMap())
        val tiny = diskImage(tmp.newFile(), 4096, emptyMap())
        // Of six lines, only three become rows: proc, the missing block device and the 4096-byte
        // image are left out. The other image uses the alternative "on … type" syntax and still
        // appears.
        writeMountTable("""
            proc /proc proc rw
            ${other.path} on /mnt/other type ext4 (rw)
            /dev/block/missing /mnt/missing vfat rw
            ${tiny.path} /mnt/tiny vfat rw
            ${data.path} /data ext4 rw
            ${card.path} /mnt/sdcard vfat rw
            """.trimIndent())
        val main = startMainScreen()

        val panel = main.findViewById<ViewGroup>(R.id.panel)
        val rows = (0 until panel.childCount).map { panel.getChildAt(it) }
        // Order is internal storage, then removable, then others, and each row shows its size.
        assertEquals(listOf("/data", "/mnt/sdcard", "/mnt/other").map { it + ", " + AppUtil.formatSize(size) },
            rows.map { it.findViewById<TextView>(R.id.deviceMount).text.toString() })
        assertEquals(listOf(R.drawable.internalStorage, R.drawable.removableStorage, R.drawable.diskStorage),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.deviceIcon).drawable).createdFromResId })
        assertEquals(listOf(main.getString(R.string.internalDescription), main.getString(R.string.sdcardDescription)),
            rows.map { it.findViewById<TextView>(R.id.deviceDescription) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.titleText).visibility)

        // With no format ticked, OK only tells so and keeps the dialog.
        val dialog = openFormatDialog(main, 1)
        // The dialog is opened on row 1, /mnt/sdcard. Unticking JPG, the only default, leaves
        // nothing selected.
        toggle(dialog, "JPG")
        pressOk(dialog)
        assertEquals(main.getString(R.string.nothingSelected), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aFailedReadIsReadAgain() {
        // The root daemon goes away during a read; once it is back, the same read gets the data.
        val image = diskImage(tmp.newFile(), 262144, mapOf(4096L to png()))
        val shell = SuperuserShell.instance
        shell.startDaemon(app)
        val reader = DiskReader(image.path, "", true)
        // The daemon is shut down after the reader is made, so the next read has nothing to talk
        // to.
        shell.shutdown()
        val sector = ByteArray(8)
        reader.seek(4096)
        assertThrows(Exception::class.java) { reader.read(sector, 0, 8) }
        shell.startDaemon(app)
        // After the restart the file is reopened and the position set again before the same read.
        shell.openFile(image.path)
        reader.seek(4096)
        reader.read(sector, 0, 8)
        // The eight bytes read are the start of the planted PNG.
        assertEquals(png().copyOf(8).toList(), sector.toList())
    }

    /** The device list's reader keeps a one-byte window; reads through it still get the data. */
    @Test
    fun theDeviceListsOneByteReaderReads() {
        val image = diskImage(tmp.newFile(), 262144, mapOf(4096L to png()))
        SuperuserShell.instance.startDaemon(app)
        val reader = DiskReader(image.path, "", false)
        reader.seek(4096)
        // One seek, then four one-byte reads, so each read must advance the position by one.
        assertEquals(png().copyOf(4).toList(), (0 until 4).map { ByteArray(1).also { b -> reader.read(b, 0, 1) }[0] })
    }
}
