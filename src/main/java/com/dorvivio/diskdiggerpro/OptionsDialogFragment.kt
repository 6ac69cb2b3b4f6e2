/*
 * Lets the user edit filter options in a dialog: a minimum file size, start and end date filters
 * with pickers, and a thumbnail size. The form is read from and written back to the
 * DiskDiggerApplication singleton. onCreateDialog inflates the form and wires OK to saveOptions.
 * onCreateView then fills every control from the current settings and installs listeners that
 * enable each filter's controls only while its checkbox is ticked. Picked dates are saved at once,
 * while the other values are saved only on OK.
 */
package com.dorvivio.diskdiggerpro

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import com.dorvivio.diskdiggerpro.R.string as StringRes
import ui.viewbinding.OptionsFormBinding

class OptionsDialogFragment : DialogFragment() {

    private var binding: OptionsFormBinding? = null
    /**
     * Throws once onDestroyView has cleared binding, so every handler below needs the view to
     * still exist.
     */
    private val requireBinding: OptionsFormBinding get() = binding!!
    private val app: DiskDiggerApplication get() = DiskDiggerApplication.instance
    /**
     * A scratch calendar shared by every date method. Each method sets timeInMillis before reading
     * it, so no value carries over between them.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Set to UTC in onCreateView before its first use. MaterialDatePicker selections are
     * UTC-midnight millis, so formatting in UTC keeps the shown day equal to the picked one.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Null when neither the target fragment nor the host activity implements Callback. In that case
     * the card size is neither preselected nor saved.
     */
    private val callback: Callback?
        get() = (targetFragment ?: activity) as? Callback

    /**
     * Runs on OK. The size filter, the date-filter flags and the thumbnail size are written only
     * here, unlike the dates, which the pickers have already saved.
     */
    private fun saveOptions(dialog: DialogInterface?, which: Int) {
        app.isSizeFilterEnabled = requireBinding.enableCheckBox.isChecked

        try {
            // A value that doesn't parse as a Long, such as "1.5", stores 0.
            app.minFileSize = requireBinding.inputField.text.toString().toLong()
        } catch (ignored: Exception) {
            app.minFileSize = 0
        }

        // autoStartCheckBox drives the end-date filter and notifyCheckBox drives the start-date
        // filter, the same pairing used in onCreateView.
        app.isEndDateFilterEnabled = requireBinding.autoStartCheckBox.isChecked
        app.isStartDateFilterEnabled = requireBinding.notifyCheckBox.isChecked

        // optionOneRadio maps to 140 dp and optionTwoRadio to 100 dp. optionThreeRadio, or no
        // radio checked, falls through to 80 dp.
        val thumbSizeDp = when {
            requireBinding.optionOneRadio.isChecked -> 140
            requireBinding.optionTwoRadio.isChecked -> 100
            else -> 80
        }

        callback?.thumbSizeDp = thumbSizeDp
    }

    private fun onCancelClicked(dialog: DialogInterface?, which: Int) {
    }

    private fun onLimitToggled(button: CompoundButton, isChecked: Boolean) {
        requireBinding.inputField.isEnabled = isChecked
    }

    private fun onEndDateToggled(button: CompoundButton, isChecked: Boolean) {
        requireBinding.hintText.isEnabled = isChecked
        requireBinding.resetButton.isEnabled = isChecked
    }

    private fun onStartDateToggled(button: CompoundButton, isChecked: Boolean) {
        requireBinding.labelText.isEnabled = isChecked
        requireBinding.applyButton.isEnabled = isChecked
    }

    private fun onEndDateClick(view: View) {
        // Opens the picker on the saved end date. Only a confirmed choice reaches applyEndDate, so
        // dismissing the picker changes nothing.
        calendar.timeInMillis = app.endDate
        val picker = MaterialDatePicker.Builder.datePicker()
            .setSelection(calendar.timeInMillis)
            .build()
        picker.addOnPositiveButtonClickListener { it: Long -> applyEndDate(it) }
        picker.show(parentFragmentManager, "datePicker")
    }

    private fun applyEndDate(time: Long){
        calendar.timeInMillis = time
        // Saved to the app immediately, so the new end date stays even if the options dialog is
        // then cancelled.
        app.endDate = calendar.timeInMillis
        requireBinding.hintText.text = dateFormat.format(calendar.time)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // When onCreateDialog has already set binding, that same form is filled instead of a
        // second one being inflated.
        if (binding == null) {
            binding = OptionsFormBinding.inflate(inflater, container, false)
        }

        val thumbSizeDp = callback?.thumbSizeDp
        // Any other value, including a null callback, leaves the radios as the layout defines
        // them.
        if (thumbSizeDp == 140) {
            requireBinding.optionOneRadio.isChecked = true
        } else if (thumbSizeDp == 100) {
            requireBinding.optionTwoRadio.isChecked = true
        } else if (thumbSizeDp == 80) {
            requireBinding.optionThreeRadio.isChecked = true
        }

        requireBinding.enableCheckBox.isChecked = app.isSizeFilterEnabled
        requireBinding.inputField.setText(app.minFileSize.toString())
        requireBinding.inputField.isEnabled = app.isSizeFilterEnabled
        requireBinding.enableCheckBox.setOnCheckedChangeListener { button, isChecked -> onLimitToggled(button, isChecked) }

        calendar.timeInMillis = app.endDate
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        requireBinding.hintText.text = dateFormat.format(Date(calendar.timeInMillis))
        requireBinding.resetButton.setOnClickListener { onEndDateClick(it) }

        requireBinding.autoStartCheckBox.isChecked = app.isEndDateFilterEnabled
        requireBinding.hintText.isEnabled = app.isEndDateFilterEnabled
        requireBinding.resetButton.isEnabled = app.isEndDateFilterEnabled
        requireBinding.autoStartCheckBox.setOnCheckedChangeListener { button, isChecked -> onEndDateToggled(button, isChecked) }

        calendar.timeInMillis = app.startDate
        requireBinding.labelText.text = dateFormat.format(Date(calendar.timeInMillis))
        requireBinding.applyButton.setOnClickListener { onStartDateClick(it) }

        requireBinding.notifyCheckBox.isChecked = app.isStartDateFilterEnabled
        requireBinding.labelText.isEnabled = app.isStartDateFilterEnabled
        requireBinding.applyButton.isEnabled = app.isStartDateFilterEnabled
        requireBinding.notifyCheckBox.setOnCheckedChangeListener { button, isChecked -> onStartDateToggled(button, isChecked) }

        return requireBinding.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Always inflates a fresh form and replaces any earlier binding. onCreateView then fills
        // in this form.
        binding = OptionsFormBinding.inflate(layoutInflater, null, false)

        return MaterialAlertDialogBuilder(requireActivity())
            .setView(requireBinding.root)
            .setNeutralButton(StringRes.cancel, ::onCancelClicked)
            .setPositiveButton(StringRes.ok, ::saveOptions)
            .create()
    }

    private fun onStartDateClick(view: View) {
        calendar.timeInMillis = app.startDate
        val picker = MaterialDatePicker.Builder.datePicker()
            .setSelection(calendar.timeInMillis)
            .build()
        picker.addOnPositiveButtonClickListener { it: Long -> applyStartDate(it) }
        picker.show(parentFragmentManager, "datePicker")
    }

    private fun applyStartDate(time: Long){
        calendar.timeInMillis = time
        app.startDate = calendar.timeInMillis
        requireBinding.labelText.text = dateFormat.format(calendar.time)
    }

    interface Callback {
        var thumbSizeDp: Int
    }
}
