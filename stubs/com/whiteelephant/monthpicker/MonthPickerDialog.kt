// Stands in for MonthPickerDialog (com.whiteelephant.monthpicker), which the registry does not serve.
package com.whiteelephant.monthpicker

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols
import java.util.Calendar

/** A dialog with a month picker and a year picker; OK hands the month (0-11, as Calendar) and year to the listener. */
class MonthPickerDialog private constructor(private val dialog: AlertDialog) {

    fun interface OnDateSetListener {
        fun onDateSet(selectedMonth: Int, selectedYear: Int)
    }

    fun show() = dialog.show()

    class Builder(
        private val context: Context,
        private val listener: OnDateSetListener,
        private val year: Int,
        private val month: Int
    ) {
        private var minYear = Calendar.getInstance().get(Calendar.YEAR) - 10

        // Only setMinYear is offered here, while the library's Builder also sets the maximum year,
        // title, month range and more.
        fun setMinYear(minYear: Int) = apply { this.minYear = minYear }

        fun build(): MonthPickerDialog {
            val maxYear = maxOf(Calendar.getInstance().get(Calendar.YEAR), year)
            val months = NumberPicker(context).apply {
                minValue = 0
                maxValue = 11
                displayedValues = DateFormatSymbols.getInstance().months.copyOf(12)
                value = month.coerceIn(0, 11)
            }
            val years = NumberPicker(context).apply {
                minValue = minOf(minYear, maxYear)
                maxValue = maxYear
                value = year.coerceIn(minValue, maxValue)
                wrapSelectorWheel = false
            }
            val pickers = LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(months)
                addView(years)
            }
            val dialog = AlertDialog.Builder(context)
                .setView(pickers)
                .setPositiveButton(android.R.string.ok) { _, _ -> listener.onDateSet(months.value, years.value) }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            return MonthPickerDialog(dialog)
        }
    }
}
