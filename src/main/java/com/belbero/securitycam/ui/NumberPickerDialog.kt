/*
 * Builds a one-column picker dialog from values set beforehand. Each scroll step is reported to
 * the listener at once, and OK only closes the dialog.
 */
package com.belbero.securitycam.ui

import android.app.Dialog
import android.os.Bundle
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** Shows a [NumberPicker] over the given values and hands each change to the listener. */
class NumberPickerDialog : DialogFragment() {

    companion object {
        private const val TAG = "NumberPickerDialog"
    }

    private var title = ""
    private var values = arrayOf<String>()
    /**
     * An index into values, not the shown text.
     */
    private var pickedValue = 0
    private var valueChangeListener: NumberPicker.OnValueChangeListener? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setValues(values: Array<String>) {
        this.values = values
    }

    fun setPickedValue(pickedValue: Int) {
        this.pickedValue = pickedValue
    }

    fun setValueChangeListener(listener: NumberPicker.OnValueChangeListener) {
        valueChangeListener = listener
    }

    fun show(manager: FragmentManager) = show(manager, TAG)

    /**
     * Reads the fields when the dialog is created, so the setters must be called before show.
     * values must not be empty: maxValue is its last index, and an empty array would give -1.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val picker = NumberPicker(requireContext()).apply {
            minValue = 0
            maxValue = values.size - 1
            displayedValues = values
            value = pickedValue
            // The listener receives the old and new indices; with a null listener the picker
            // reports to no one.
            setOnValueChangedListener(valueChangeListener)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(picker)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
