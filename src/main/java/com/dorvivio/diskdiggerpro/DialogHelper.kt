/*
 * Builds and shows the app's Material alert dialogs from a given Activity: static text and
 * notices, a store link, the EULA read from assets, a progress-percent editor with a debug-log
 * view, and a warning when no files are marked. Each public method builds its dialog fresh and
 * shows it at once. The object holds no fields, so no state carries between calls. Results flow
 * back only through the DiskDiggerApplication and AppSettings singletons, the caller's listener,
 * or the Boolean from warnIfNoResults. Private helpers handle the button actions, copying the
 * debug text, dp-to-pixel padding and launching the store URL.
 */
package com.dorvivio.diskdiggerpro

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.dorvivio.diskdiggerpro.R.id as IdRes
import com.dorvivio.diskdiggerpro.R.layout as LayoutIds
import com.dorvivio.diskdiggerpro.R.string as StringRes
import app.prefs.AppSettings
import app.util.AppUtil
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.BufferedReader
import java.io.InputStreamReader

@Suppress("unused")
object DialogHelper {

    fun showTextDialog(activity: Activity, stringId: Int){
        val tv = TextView(activity)
        tv.text = AppUtil.fromHtml(activity.getString(stringId))
        val pad = dpToPx(activity, 16)
        tv.setPadding(pad, pad, pad, pad)
        tv.movementMethod = SafeLinkMovement.INSTANCE

        MaterialAlertDialogBuilder(activity)
            .setView(tv)
            .setTitle(StringRes.text_dialog_title)
            .setPositiveButton(StringRes.ok, null)
            .show()
    }

    fun showWarningDialog(activity: Activity){
        MaterialAlertDialogBuilder(activity)
            .setMessage(AppUtil.fromHtml(activity.getString(StringRes.warning_message)))
            .setPositiveButton(StringRes.ok, null)
            .show()
    }

    fun showNoticeDialog(activity: Activity){
        MaterialAlertDialogBuilder(activity)
            .setMessage(StringRes.notice_message)
            .setPositiveButton(StringRes.ok, null)
            .show()
    }

    /** A scan that could not start: the notice, then the reason in a long toast. */
    fun showScanNotice(activity: Activity, text: String){
        MaterialAlertDialogBuilder(activity)
            .setTitle(StringRes.noticeTitle)
            .setMessage(StringRes.noticeMessage)
            .setPositiveButton(StringRes.ok, null)
            .show()
        // The toast is shown right after the dialog without waiting for it to close, so the reason
        // text appears while the notice is still open.
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    fun showInfoDialog(activity: Activity){
        MaterialAlertDialogBuilder(activity)
            .setMessage(StringRes.info_message)
            .setPositiveButton(StringRes.ok, null)
            .show()
    }

    fun showLinkDialog(activity: Activity, stringId: Int){
        val tv = TextView(activity)
        // storeUrl fills the format argument of the string resource. The same value is the URI
        // that openUrl opens.
        tv.text = AppUtil.fromHtml(activity.getString(stringId, DiskDiggerApplication.instance.storeUrl))
        val pad = dpToPx(activity, 16)
        tv.setPadding(pad, pad, pad, pad)
        tv.movementMethod = SafeLinkMovement.INSTANCE

        MaterialAlertDialogBuilder(activity)
            .setView(tv)
            .setTitle(StringRes.link_dialog_title)
            .setPositiveButton(StringRes.open_link, ::onOpenLinkClicked)
            .setNeutralButton(StringRes.close, null)
            .show()
    }

    /**
     * Only the Agree button reports back through listener. Disagree clears the accepted-license
     * setting and finishes activity, and dismissing the dialog any other way calls neither.
     */
    fun showEula(activity: Activity, listener: DialogInterface.OnClickListener){
        val assets = activity.resources.assets
        val contents: String = try {
            // Reads assets/eula.txt line by line as UTF-8 and adds a newline after each line, so a
            // file with the lines "a" and "b" yields "a\nb\n".
            val reader = BufferedReader(InputStreamReader(assets.open("eula.txt"), "UTF-8"))
            val builder = StringBuilder()
            while (true) {
                val line = reader.readLine() ?: break
                builder.append(line)
                builder.append('\n')
            }
            reader.close()
            builder.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        val sv = ScrollView(activity)
        val tv = TextView(activity)
        sv.addView(tv)
        sv.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        sv.isScrollbarFadingEnabled = false

        tv.text = AppUtil.fromHtml(contents)
        val pad = dpToPx(activity, 16)
        // The padding goes on the ScrollView rather than the TextView, so the text scrolls inside
        // a fixed 16 dp margin.
        sv.setPadding(pad, pad, pad, pad)

        tv.movementMethod = SafeLinkMovement.INSTANCE

        MaterialAlertDialogBuilder(activity)
            .setView(sv)
            .setTitle(StringRes.eula_title)
            .setPositiveButton(StringRes.agree, listener)
            .setNeutralButton(StringRes.disagree) { _, _ -> onDisagreeClicked(activity) }
            .show()
    }

    /**
     * Takes a DiskDiggerActivity rather than any Activity because the action button calls its
     * pickFile.
     */
    fun showPercentDialog(activity: DiskDiggerActivity){
        val dialog = activity.layoutInflater.inflate(LayoutIds.percent_dialog, null)

        val etPercent = dialog.findViewById<EditText>(IdRes.percent_input)
        val btnDebug = dialog.findViewById<Button>(IdRes.debug_button)
        val btnAction = dialog.findViewById<Button>(IdRes.action_button)

        btnDebug.setOnClickListener{
            showDebugLog(activity, it)
        }

        // Prefills the field with the current progress via toString, so 42.5 shows as "42.5". The
        // OK handler accepts the text back with or without a % sign.
        etPercent.setText(DiskDiggerApplication.instance.getProgress().toString())

        btnAction.setOnClickListener{
            onActionClick(activity, it)
        }

        MaterialAlertDialogBuilder(activity)
            .setTitle(StringRes.percent_dialog_title)
            .setPositiveButton(StringRes.ok) { _, _ ->
                try {
                    // Strips every % sign before parsing, so "42.5%" becomes 42.5f. Text that
                    // still fails toFloat leaves the progress untouched, because the exception is
                    // swallowed.
                    DiskDiggerApplication.instance.setProgress(etPercent.text.toString().replace("%", "").toFloat(), false)
                }
                catch (ignored: Exception){
                }
            }
            .setView(dialog)
            .show()
    }

    private fun onActionClick(activity: DiskDiggerActivity, view: View){
        activity.pickFile()
    }

    /**
     * Returns true only when at least one file is marked. A count of 0 also shows a message
     * dialog, so callers only need to stop when the result is false.
     */
    fun warnIfNoResults(activity: DigDeeperActivity): Boolean {
        val count = activity.countMarkedFiles()

        if (count == 0) {
            val builder = MaterialAlertDialogBuilder(activity)
            builder.setMessage(StringRes.no_files_marked)
                .setPositiveButton(StringRes.ok, null)
                .show()
        }

        return count > 0
    }

    private fun onDisagreeClicked(activity: Activity){
        AppSettings.instance.setLicenseAccepted(false)
        activity.finish()
    }

    private fun onOpenLinkClicked(dialog: DialogInterface?, which: Int){
        // Passes the application context rather than an Activity, which is why openUrl must add
        // FLAG_ACTIVITY_NEW_TASK.
        openUrl(DiskDiggerApplication.instance)
    }

    private fun showDebugLog(activity: DiskDiggerActivity, view: View){
        val sv = ScrollView(activity)
        val et = EditText(activity)
        sv.addView(et)
        sv.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        sv.isScrollbarFadingEnabled = false

        // The text sits in an editable multi-line EditText, so the user can select or change it.
        // Copy to clipboard copies whatever the field holds at that moment, under the label
        // "debug".
        et.setText(DiskDiggerApplication.getDebugInfo())
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        et.isSingleLine = false

        val pad = dpToPx(activity, 8)
        sv.setPadding(pad, pad, pad, pad)

        MaterialAlertDialogBuilder(activity)
            .setView(sv)
            .setTitle(StringRes.debug_info)
            .setPositiveButton(StringRes.ok, null)
            .setNegativeButton(StringRes.copy_to_clipboard, fun(dialog: DialogInterface, which: Int) { copyToClipboard(activity, et, dialog, which) })
            .show()
    }

    private fun copyToClipboard(activity: DiskDiggerActivity, et: EditText, dialog: DialogInterface?, which: Int){
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("debug", et.text.toString()))
        Toast.makeText(DiskDiggerApplication.instance, StringRes.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result: 16 dp at density
     * 2.75 gives 44 px, and 8 dp at density 1.5 gives 12 px.
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    private fun openUrl(context: Context){
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the caller passes an application context,
            // not an Activity. If no app can handle the store URL, a long toast is shown instead.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(DiskDiggerApplication.instance.storeUrl)).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, StringRes.cannot_open_link, Toast.LENGTH_LONG).show()
        }
    }

}
