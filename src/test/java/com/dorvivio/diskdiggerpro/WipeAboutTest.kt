/*
 * Robolectric tests of the free-space wipe screen, the About screen's licence dialog, the main
 * screen's help links and menus, and the scan's notifications. Because background work and posted
 * UI both run here, the tests pump the main looper before reading dialogs, through latestDialog,
 * click and waitUntil. fillers counts live threads that have a frame in a method named
 * startFillingFreeSpace, which is how the tests see whether the wipe writer is running. Most tests
 * first set the mount table, which controls which devices the main screen lists.
 */
package com.dorvivio.diskdiggerpro

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.prefs.AppSettings
import app.util.AppUtil
import app.util.SuperuserShell
import com.dorvivio.diskdiggerpro.wipe.WipeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class WipeAboutTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Read through a getter, so each use sees the application instance that exists at that moment.
     */
    private val app get() = DiskDiggerApplication.instance

    private fun latestDialog(): AlertDialog {
        // A condition that is already true makes waitUntil pump the main looper once and return,
        // so a dialog posted by the last action is showing.
        waitUntil { true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // One pump after the press lets the button's posted handlers run before the test goes on.
        waitUntil { true }
    }

    /** The filler threads of startFillingFreeSpace that are alive. */
    private fun fillers() = Thread.getAllStackTraces().values.count { trace ->
        trace.any { it.methodName.startsWith("startFillingFreeSpace") }
    }

    /** Job: fill free space from the main screen's button, then stop it through the confirmation. */
    @Test
    fun wipeWritesUntilStoppedAndCleansUp() {
        // An empty mount table, so the main screen lists no mounted device.
        writeMountTable("")
        val main = startMainScreen()
        main.findViewById<View>(R.id.skipButton).performClick()
        // The skip button starts the wipe screen, which is built from the intent the main screen
        // started.
        val wipe = Robolectric.buildActivity(WipeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val start = wipe.findViewById<Button>(R.id.positiveButton)
        val stop = wipe.findViewById<Button>(R.id.negativeButton)
        val status = wipe.findViewById<TextView>(R.id.messageText)
        // The file the wipe fills, under the wipe screen's files directory.
        val temp = File(wipe.filesDir, "temp.bin")

        start.performClick()
        assertFalse(start.isEnabled)
        assertEquals(View.VISIBLE, stop.visibility)
        // A second press while start is disabled must not add a writer, so exactly one filler
        // thread is counted.
        start.performClick()
        waitUntil { status.text.isNotEmpty() }
        assertEquals(1, fillers())
        // Formatting the progress string with zeros and cutting it at the first "0" leaves only
        // its fixed leading text. This lets the status be matched whatever numbers it shows later.
        val ticking = app.getString(R.string.stillFillinFreeSpace, 0, 0).substringBefore("0")
        assertTrue(status.text.startsWith(ticking))
        assertTrue(temp.length() > 0)

        // Back asks first; Cancel keeps filling.
        wipe.onBackPressed()
        val back = latestDialog()
        assertTrue(shownTexts(back.window!!.decorView).contains(app.getString(R.string.wipe_confirm_stop)))
        // Cancel in the confirmation leaves the fill running.
        click(back, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(app.isRunning())
        stop.performClick()
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        // After the confirmed stop, the writer thread ends, start is enabled again, the temporary
        // file is deleted and the stop button is hidden. The last progress text stays.
        waitUntil { fillers() == 0 && start.isEnabled }
        assertFalse(temp.exists())
        assertEquals(View.GONE, stop.visibility)
        assertTrue(status.text.startsWith(ticking))
    }

    /** Rules: from the results screen the wipe explains itself; a write error before any tick is reported. */
    @Test
    fun wipeFromResultsAndWriteError() {
        // An empty 131072-byte image (1 shl 17) gives a finished device scan whose menu offers
        // wipe.
        val results = scanImage(diskImage(tmp.newFile("card.img"), 1 shl 17, emptyMap()))
        assertTrue(shadowOf(results).clickMenuItem(R.id.menuWipe))
        val intent = shadowOf(results).nextStartedActivity
        // Ends the scan the results screen started before the wipe screen is opened.
        app.stopSearch()
        val wipe = Robolectric.buildActivity(WipeActivity::class.java, intent).setup().get()
        // Opened from the results screen, the wipe screen first shows the notice about wiping
        // after a full scan.
        val notice = latestDialog()
        assertTrue(shownTexts(notice.window!!.decorView).contains(app.getString(R.string.wipe_after_full_scan)))
        click(notice, DialogInterface.BUTTON_POSITIVE)

        // A folder in the temporary file's place: opening it for writing fails at once.
        File(wipe.filesDir, "temp.bin").mkdirs()
        val start = wipe.findViewById<Button>(R.id.positiveButton)
        val status = wipe.findViewById<TextView>(R.id.messageText)
        // Two rounds: the folder in place of the file makes the open fail, and the link to
        // /dev/full opens but fails on write. Either failure must end with the error text.
        for (opens in listOf(false, true)) {
            if (opens) {
                // It opens, but its first write fails with nothing written: still an error.
                File(wipe.filesDir, "temp.bin").delete()
                // On Linux, /dev/full accepts opens, and every write to it fails for lack of
                // space.
                Files.createSymbolicLink(File(wipe.filesDir, "temp.bin").toPath(), File("/dev/full").toPath())
            }
            start.performClick()
            waitUntil { fillers() == 0 && start.isEnabled }
            // Formatting the error string with an empty argument gives the part shown before the
            // error detail.
            assertTrue(status.text.startsWith(app.getString(R.string.fillingFreeSpaceError, "")))
        }
        assertEquals(View.GONE, wipe.findViewById<View>(R.id.negativeButton).visibility)
    }

    /** Job: accept the licence in About (the main screen's banner hides), then disagree (About closes). */
    @Test
    fun licenceAcceptedInAboutThenRefused() {
        writeMountTable("")
        val controller = startMainScreenController()
        val main = controller.get()
        val banner = main.findViewById<View>(R.id.sizeText)
        // The banner shows before the licence is accepted, and the first round checks that it
        // hides after acceptance.
        assertEquals(View.VISIBLE, banner.visibility)

        // The first round agrees, the second disagrees, both on the same main screen.
        for (agree in listOf(true, false)) {
            assertTrue(shadowOf(main).clickMenuItem(R.id.menuAbout))
            val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // The main screen is paused and stopped as when About covers it, so restart and resume
            // later bring it back through its lifecycle.
            controller.pause().stop()
            assertTrue(about.findViewById<TextView>(R.id.version_text).text.isNotBlank())
            about.findViewById<View>(R.id.eula_button).performClick()
            val eula = latestDialog()
            // The expected licence is eula.txt from the assets, rendered through fromHtml as the
            // dialog shows it. Requiring more than 100 characters keeps an empty text from
            // matching.
            val licence = AppUtil.fromHtml(about.assets.open("eula.txt").reader().readText()).toString()
            assertTrue(licence.length > 100 && shownTexts(eula.window!!.decorView).contains(licence))
            // Positive agrees and neutral disagrees. Disagreeing must finish About, and agreeing
            // must not.
            click(eula, if (agree) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEUTRAL)
            assertEquals(agree, AppSettings.instance.isLicenseAccepted())
            assertEquals(!agree, about.isFinishing)
            if (agree) {
                about.onBackPressed()
                // Returning to the main screen hides the banner and starts a new device-list read,
                // which must finish before the next round.
                controller.restart().resume()
                assertEquals(View.GONE, banner.visibility)
                // Back on the main screen the device list is read again: let it finish.
                val progress = main.findViewById<View>(R.id.detailsProgress)
                waitUntil { progress.visibility == View.VISIBLE }
                waitUntil { progress.visibility != View.VISIBLE }
            }
        }
    }

    private fun tapLink(tv: TextView) {
        val text = tv.text as Spanned
        // One character past the first link's start, so the tap falls inside the link span.
        val at = text.getSpanStart(text.getSpans(0, text.length, URLSpan::class.java)[0]) + 1
        val line = tv.layout.getLineForOffset(at)
        val x = tv.layout.getPrimaryHorizontal(at) + tv.totalPaddingLeft
        // The vertical middle of the link's line, shifted by the view's top padding, like x uses
        // the left padding.
        val y = (tv.layout.getLineTop(line) + tv.layout.getLineBottom(line)) / 2f + tv.totalPaddingTop
        val now = SystemClock.uptimeMillis()
        tv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // A down and an up at the same point and time make a tap that the view's link handling can
        // act on.
        tv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Rules: every help link, the banner and the menu items open their dialogs. */
    @Test
    fun helpLinksAndMenuOpenTheirDialogs() {
        // A listed device shows the device prompt with its notice link.
        val image = diskImage(tmp.newFile("card.img"), 1 shl 17, emptyMap())
        // One mount line for the image at /mnt/media_rw/card as vfat, so the main screen lists it
        // as a device and shows the device prompt.
        writeMountTable("${image.path} /mnt/media_rw/card vfat rw\n")
        val main = startMainScreen()
        // Runs the action, requires the newest dialog to be showing with the expected text, then
        // dismisses it so the next check sees a new dialog.
        fun opens(expected: String, action: () -> Unit) {
            action()
            val dialog = latestDialog()
            assertTrue(expected, dialog.isShowing && shownTexts(dialog.window!!.decorView).contains(expected))
            dialog.dismiss()
        }
        // Help strings hold markup, so the expected text is the string rendered through fromHtml.
        fun html(id: Int) = AppUtil.fromHtml(app.getString(id)).toString()
        opens(html(R.string.recoveryHelp)) { main.findViewById<View>(R.id.pathText).performClick() }
        opens(html(R.string.faq)) { main.findViewById<View>(R.id.typeText).performClick() }
        opens(html(R.string.warning_message)) { tapLink(main.findViewById(R.id.subtitleText)) }
        opens(html(R.string.notice_message)) { tapLink(main.findViewById(R.id.dateText)) }
        opens(html(R.string.info_message)) { shadowOf(main).clickMenuItem(R.id.menuInfo) }
        // Both the wipe menu item and the banner open the dialog titled with eula_title.
        opens(app.getString(R.string.eula_title)) { shadowOf(main).clickMenuItem(R.id.menuWipe) }
        opens(app.getString(R.string.eula_title)) { main.findViewById<View>(R.id.sizeText).performClick() }
    }

    /** Job: a scan shows an ongoing progress notification, then a finished one. */
    @Test
    fun scanNotificationsOngoingThenFinished() {
        // A 131072-byte image with one JPEG at offset 0, so the scan has exactly one find.
        val image = diskImage(tmp.newFile("card.img"), 1 shl 17, mapOf(0L to jpeg()))
        SuperuserShell.instance.startDaemon(app)
        val intent = Intent(app, DigDeeperActivity::class.java).putExtra("device", image.path).putExtra("mount", "")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun shown() = notifications.allNotifications.singleOrNull()
        // Holding the found list keeps the scan at its first find, with its notification up.
        synchronized(app.getFoundItems()) {
            // The screen starts inside the lock. The scan's first find waits on the found list, so
            // the ongoing notification stays up for the checks.
            Robolectric.buildActivity(DigDeeperActivity::class.java, intent).setup()
            waitUntil { shown() != null }
            assertEquals(app.getString(R.string.progress_title), shown()!!.extras.getString(Notification.EXTRA_TITLE))
            assertTrue(shown()!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        }
        // Once the lock is released, the scan finishes and its notification is replaced by one
        // that is no longer ongoing.
        waitUntil { shown()?.let { it.flags and Notification.FLAG_ONGOING_EVENT == 0 } == true }
        assertEquals(app.getString(R.string.complete_title), shown()!!.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(app.isScanComplete)
        // Both notifications use a single channel.
        assertEquals(1, notifications.notificationChannels.size)
    }
}
