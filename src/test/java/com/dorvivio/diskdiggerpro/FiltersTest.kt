package com.dorvivio.diskdiggerpro

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.notification.FileInfo
import app.ui.item.PathFilterSheet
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

@RunWith(RobolectricTestRunner::class)
class FiltersTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = DiskDiggerApplication.instance

    /** A found item as a scan leaves it, for the rule tests. */
    private fun item(path: String = "", size: Long = 200000, date: Long = 0): FileInfo {
        val format = app.extensionHandlers[0]
        return FileInfo(format.handler, format, 0).also { it.path = path; it.size = size; it.date = date }
    }

    /** Opens the options from the results menu, lets edit change the form, and presses OK. */
    private fun options(activity: DigDeeperActivity, edit: (AlertDialog) -> Unit = {}): AlertDialog {
        shadowOf(activity).clickMenuItem(R.id.menuOptions)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        edit(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    /** Checks a date filter's box, opens its date picker and confirms the date it offers. */
    private fun confirmDate(activity: DigDeeperActivity, dialog: AlertDialog, box: Int, button: Int) {
        dialog.findViewById<CompoundButton>(box)!!.isChecked = true
        dialog.findViewById<View>(button)!!.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("datePicker") != null }
        val picker = activity.supportFragmentManager.findFragmentByTag("datePicker") as DialogFragment
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the folder sheet from the results screen and lays out its rows. */
    private fun openSheet(activity: DigDeeperActivity): RecyclerView {
        activity.findViewById<View>(R.id.filterButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<PathFilterSheet>().single()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.nestedList)
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 320, list.measuredHeight)
        return list
    }

    /** Job: a minimum size and a start date set through the options dialog filter the grid. */
    @Test
    fun optionsSetMinimumSizeAndStartDate() {
        app.isSizeFilterEnabled = false // the dialog turns the size filter on again
        val image = diskImage(tmp.newFile("disk.img"), 1L shl 20, mapOf(
            0L to jpeg(16, 16, date = "2099:01:01 12:00:00"),
            65536L to jpeg(400, 300, date = "2001:01:01 12:00:00"),
            262144L to jpeg(400, 300, date = "2099:06:01 12:00:00")))
        val activity = scanImage(image)
        assertEquals(3, activity.foundFiles.size)

        // Sizes about 700, 2600 and 2600 bytes; the picker offers today, after 2001 and before 2099.
        options(activity) { dialog ->
            dialog.findViewById<CompoundButton>(R.id.enableCheckBox)!!.isChecked = true
            dialog.findViewById<EditText>(R.id.inputField)!!.setText("1500")
            confirmDate(activity, dialog, R.id.notifyCheckBox, R.id.applyButton)
        }
        assertEquals(listOf(262144L), activity.foundFiles.map { it.offset })
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.progressList).adapter!!.itemCount)
        assertEquals("Files found: 1", activity.findViewById<TextView>(R.id.countText).text.toString())
    }

    /** Job: the folder sheet lists all files and each folder, most populated first; a pick filters the grid. */
    @Test
    fun folderSheetFiltersTheGrid() {
        app.getFoundItems().addAll(listOf(item("/sd/DCIM/a.jpg"), item("/sd/Pictures/b.jpg"), item("/sd/Pictures/c.jpg")))
        val activity = Robolectric.buildActivity(DigDeeperActivity::class.java).setup().get()
        val rows = openSheet(activity)
        assertEquals(listOf("All files" to "3 files", "/sd/Pictures" to "2 files", "/sd/DCIM" to "1 file"),
            (0 until rows.childCount).map { rows.getChildAt(it) }.map {
                it.findViewById<TextView>(R.id.itemTitleText).text.toString() to it.findViewById<TextView>(R.id.itemSubtitleText).text.toString()
            })
        rows.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("/sd/DCIM", app.currentPath)
        assertEquals(listOf(app.getFoundItems()[0]), activity.foundFiles)
        assertEquals("Folder: /sd/DCIM", activity.findViewById<TextView>(R.id.filterButton).text.toString())

        // "All files" clears the folder.
        openSheet(activity).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", app.currentPath)
        assertEquals(3, activity.foundFiles.size)
    }

    /** Empty or non-numeric size saves 0; the end date counts its whole day; the card size sets the span and stays. */
    @Test
    fun sizeEndDateAndCardSizeRules() {
        val day = 86_400_000L
        val endDay = app.endDate / day * day
        val items = listOf(item(size = 10), item(date = endDay + day - 1), item(date = endDay + day))
        app.getFoundItems().addAll(items)
        val activity = Robolectric.buildActivity(DigDeeperActivity::class.java).setup().get()
        assertEquals(items.drop(1), activity.foundFiles)

        for (input in listOf("", "abc")) {
            app.minFileSize = 100000
            options(activity) { it.findViewById<EditText>(R.id.inputField)!!.setText(input) }
            assertEquals(0L, app.minFileSize)
        }
        assertEquals(items, activity.foundFiles)

        options(activity) { confirmDate(activity, it, R.id.autoStartCheckBox, R.id.resetButton) }
        assertEquals(items.take(2), activity.foundFiles)

        val grid = activity.findViewById<RecyclerView>(R.id.progressList).layoutManager as GridLayoutManager
        assertEquals(2, grid.spanCount)
        options(activity) { it.findViewById<CompoundButton>(R.id.optionThreeRadio)!!.isChecked = true }
        assertEquals(3, grid.spanCount)
        options(activity) { assertTrue(it.findViewById<CompoundButton>(R.id.optionThreeRadio)!!.isChecked) }
        assertEquals(3, grid.spanCount)
    }
}
