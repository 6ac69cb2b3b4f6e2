/*
 * Robolectric tests for the main screen's percent dialog, which sets the percentage a scan starts
 * from, picks a disk image through the document picker, and opens the debug log. The helpers
 * percentDialog and enterPercent open the dialog through DialogHelper and submit a value. Progress
 * and found items live on the DiskDiggerApplication singleton, so a value entered once is still
 * there when the dialog is opened again. ImageProvider serves the picked file, so the scan reads
 * the image through a content URI.
 */
package com.dorvivio.diskdiggerpro

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageFileScanTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Serves the files of the test's folders read-only, as a document provider would. */
    class ImageProvider : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * The dialog is read back as the latest one ShadowDialog knows of, so this must run before any
     * other dialog opens.
     */
    private fun percentDialog(activity: DiskDiggerActivity): AlertDialog {
        DialogHelper.showPercentDialog(activity)
        waitUntil { true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The wait for the dialog to close makes sure the entered value has been applied before the
     * caller reads progress.
     */
    private fun enterPercent(activity: DiskDiggerActivity, text: String) {
        val dialog = percentDialog(activity)
        dialog.findViewById<EditText>(R.id.percent_input)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    /** Job: start percentage, then a disk image picked through the document picker, then its scan. */
    @Test
    fun scansPickedImageFromChosenPercentage() {
        writeMountTable("")
        // A 1 MiB image with JPEGs at 64 KiB and 640 KiB, so a start point of 62% lies between
        // them.
        val image = diskImage(tmp.newFile("card.img"), 1 shl 20, mapOf(65536L to jpeg(), 655360L to jpeg()))
        Robolectric.setupContentProvider(ImageProvider::class.java, "test.images")
        val controller = startMainScreenController()
        val main = controller.get()
        // Captured now because the end of the scan is detected by this view turning INVISIBLE.
        val listProgress = main.findViewById<View>(R.id.detailsProgress)

        enterPercent(main, "62")
        // The dialog opens on the value now set; its button opens the system's document picker.
        val dialog = percentDialog(main)
        // The value is held as a float, so "62" comes back as "62.0".
        assertEquals("62.0", dialog.findViewById<EditText>(R.id.percent_input)!!.text.toString())
        dialog.findViewById<Button>(R.id.action_button)!!.performClick()
        // The picker request is taken from the activity's started-for-result list; it is needed
        // again to deliver the result.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // The picker covers the screen, then hands back the chosen document.
        controller.pause().stop().restart()
        // The authority matches the provider registered above, and the path is the image's own,
        // which ImageProvider.openFile opens.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.images" + image.path)))
        controller.resume()
        // A new dialog appears once the picked document is handled; its positive button starts the
        // scan.
        waitUntil { ShadowDialog.getLatestDialog() != dialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val scan = shadowOf(main).nextStartedActivity
        // The scan is handed the picked document as a content URI in the "device" extra.
        assertTrue(scan.getStringExtra("device")!!.startsWith("content:"))
        // Building and setting up the results activity with the scan intent is what runs the scan.
        Robolectric.buildActivity(DigDeeperActivity::class.java, scan).setup()
        val app = DiskDiggerApplication.instance
        waitUntil { !app.hasTask() && listProgress.visibility == View.INVISIBLE }
        assertTrue(app.isScanComplete)
        // 62% of 1 MiB is byte 650117, scanned from the sector at 649728: only the later JPEG is found.
        assertEquals(listOf(655360L), app.getFoundItems().map { it.offset }.distinct())
        // After the scan, the stored start percentage is expected back at 0.
        assertEquals(0f, app.getProgress())
        app.stopSearch()
    }

    /** Rules: what the percent field accepts, and the debug log shown and copied from the dialog. */
    @Test
    fun percentRulesAndDebugLog() {
        writeMountTable("")
        val main = startMainScreen()
        val app = DiskDiggerApplication.instance
        // A trailing percent sign is accepted, text that is not a number leaves the previous 42 in
        // place, and values outside 0..100 are clamped: 250 becomes 100 and -3 becomes 0.
        enterPercent(main, "42%")
        assertEquals(42f, app.getProgress())
        enterPercent(main, "forty")
        assertEquals(42f, app.getProgress())
        enterPercent(main, "250")
        assertEquals(100f, app.getProgress())
        enterPercent(main, "-3")
        assertEquals(0f, app.getProgress())

        // One plain log line and one error are logged, so the debug text can be checked for both
        // forms.
        DiskDiggerApplication.log("picked card.img")
        DiskDiggerApplication.logError(IllegalStateException("sector unreadable"))
        percentDialog(main).findViewById<Button>(R.id.debug_button)!!.performClick()
        waitUntil { true }
        val debug = ShadowDialog.getLatestDialog() as AlertDialog
        // The debug text is read from the first EditText found in the dialog's view tree.
        val text = editText(debug.window!!.decorView)!!.text.toString()
        assertTrue(text.contains("picked card.img\n"))
        // An error is shown as ">>> " followed by the exception's class and message.
        assertTrue(text.contains(">>> java.lang.IllegalStateException: sector unreadable"))
        // The negative button copies the whole debug text to the clipboard and shows a toast.
        debug.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { true }
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(text, clip.getItemAt(0).text.toString())
        assertEquals(main.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
    }

    /**
     * A depth-first search that returns the first EditText under v, or null when there is none.
     */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
}
