/*
 * Shows a range calendar opening on the current month, with months selectable up to three years
 * ahead. Picking a first date disables and dims the choose button, and completing the range
 * enables it again. A click on that button hands the calendar's range to dateRangeListener and
 * closes the dialog. onViewCreated runs initView only after super, because every lookup in
 * initView reads the fragment's view.
 */
package com.ixranix.android.reco99fm.tickets

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.ixranix.android.reco99fm.R
import com.jakewharton.rxbinding2.view.RxView
import com.zalrafen.infrastructure.mvvm.view.BaseDialog

import io.reactivex.disposables.CompositeDisposable

import java.util.Calendar

open class DateRangePickerDialog : BaseDialog<DateRangeViewModel>() {

    override fun getViewModelClass() = DateRangeViewModel::class.java
    override fun getLayout() = R.layout.date_range_picker
    /**
     * Holds the click subscription made in initView.
     */
    val mDisposables = CompositeDisposable()

    /**
     * Set by the caller; if it is null, the choose button only dismisses the dialog.
     */
    var dateRangeListener: DateRangeListener? = null

    /**
     * By this point the fragment's view is set, which the view!! lookups in initView depend on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun initView(mRootView: ViewGroup?) {
        
    }

    /**
     * Wires the calendar listener, the visible month range, the font and the button click, in that
     * order, on the inflated layout.
     */
    protected fun initView() {
        val calendarListener = object : DateRangeCalendarView.CalendarListener {
            // A lone start date is not yet a range, so the button turns off and dims to
            // half-opacity white until an end date is picked.
            override fun onFirstDateSelected(startDate: Calendar) {
                view!!.findViewById<Button>(R.id.choose_dates).isEnabled = false
                view!!.findViewById<Button>(R.id.choose_dates).setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.white_op_50
                    )
                )
            }

            // A full range is selected, so the button is enabled again and drawn in plain white.
            override fun onDateRangeSelected(startDate: Calendar, endDate: Calendar) {
                view!!.findViewById<Button>(R.id.choose_dates).isEnabled = true
                view!!.findViewById<Button>(R.id.choose_dates).setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.white
                    )
                )
            }
        }

        view!!.findViewById<DateRangeCalendarView>(R.id.calendar).setCalendarListener(calendarListener)
        // Both calendars begin at now. startCal sets the opening month and the start of the
        // visible range.
        val startCal = Calendar.getInstance()
        val endCal = Calendar.getInstance()
        endCal.set(Calendar.YEAR, endCal.get(Calendar.YEAR) + 3) // Keep three years selectable from now.

        view!!.findViewById<DateRangeCalendarView>(R.id.calendar).setCurrentMonth(startCal)
        view!!.findViewById<DateRangeCalendarView>(R.id.calendar).setVisibleMonthRange(startCal, endCal)
        view!!.findViewById<DateRangeCalendarView>(R.id.calendar).setFonts(
            ResourcesCompat.getFont(
                requireActivity(),
                R.font.heebo_medium
            )
        )


        // The click passes the calendar's startDate and endDate, in the listener's order, then
        // closes the dialog even if no listener is set. Dismissing allowing state loss keeps the
        // click from throwing after state is saved.
        val disposable = RxView.clicks(view!!.findViewById(R.id.choose_dates)).subscribe {
            dateRangeListener?.onRangeSelected(view!!.findViewById<DateRangeCalendarView>(R.id.calendar).startDate, view!!.findViewById<DateRangeCalendarView>(R.id.calendar).endDate)
            dismissAllowingStateLoss()
        }

        mDisposables.add(disposable)

    }

    /**
     * Gets the start and end calendars when the choose button is clicked.
     */
    public interface DateRangeListener {
        fun onRangeSelected(startCal: Calendar, endCal: Calendar)
    }
}
