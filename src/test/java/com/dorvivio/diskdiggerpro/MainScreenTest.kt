package com.dorvivio.diskdiggerpro

import android.view.View
import androidx.appcompat.widget.Toolbar
import app.util.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /** The start: the app and its main screen as Android brings them up, device list finished. */
    @Test
    fun mainScreenShowsIntroButtonsAndMenu() {
        // -Dprint.screen=true (the README's start command) lists the phone's real mount table.
        val printing = System.getProperty("print.screen") == "true"
        writeMountTable(if (printing) null else "")
        val activity = startMainScreen()

        val texts = shownTexts(activity.window.decorView)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        val menuTitles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        if (printing) {
            println("Main screen:\n  " + texts.joinToString("\n  ") + "\nMenu: " + menuTitles.joinToString(", "))
        }
        val app = DiskDiggerApplication.instance
        assertTrue(texts.contains(AppUtil.fromHtml(app.getString(R.string.introText)).toString()))
        for (button in listOf(R.id.saveButton, R.id.cancelButton, R.id.skipButton, R.id.retryButton)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(button).visibility)
        }
        assertEquals(listOf(R.id.menuRefresh, R.id.menuInfo, R.id.menuWipe, R.id.menuAbout),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        if (!printing) {
            // No device: the footer replaces the prompt.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.detailsFooter).visibility)
        }
    }
}
