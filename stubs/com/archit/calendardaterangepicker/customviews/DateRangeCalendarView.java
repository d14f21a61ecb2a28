// Stands in for DateRangeCalendarView (com.archit.calendardaterangepicker), which the registry does not serve.
package com.archit.calendardaterangepicker.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month calendar with arrows to the months of the visible range. The first tap on a day picks the
 * start date, the next tap on a later (or the same) day the end date; a tap after a full range, or
 * on an earlier day, starts again. The listener hears both steps.
 */
public class DateRangeCalendarView extends LinearLayout {

    public interface CalendarListener {
        void onFirstDateSelected(Calendar startDate);

        void onDateRangeSelected(Calendar startDate, Calendar endDate);
    }

    private static final int SELECTED = 0xFF1E88E5, IN_RANGE = 0x551E88E5;

    private final TextView title;
    private final TextView previous;
    private final TextView next;
    private final List<TextView> days = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();
    private CalendarListener listener;
    private Calendar month = startOfMonth(Calendar.getInstance());
    private Calendar firstMonth;
    private Calendar lastMonth;
    private Calendar startDate;
    private Calendar endDate;

    public DateRangeCalendarView(Context context) {
        this(context, null);
    }

    /**
     * Only LinearLayout reads attrs in this stub, so the styling attributes that the library's
     * view takes from XML, such as its colors, have no effect here.
     */
    public DateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = row();
        previous = cell(header, "‹");
        title = cell(header, "");
        ((LayoutParams) title.getLayoutParams()).weight = 5;
        next = cell(header, "›");
        // In this stub, months change only through these two arrow cells, while the library's view
        // also pages between months with a swipe.
        previous.setOnClickListener(v -> moveMonth(-1));
        next.setOnClickListener(v -> moveMonth(1));
        addView(header);
        LinearLayout weekdays = row();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            labels.add(cell(weekdays, names[(Calendar.getInstance().getFirstDayOfWeek() - 1 + i) % 7 + 1]));
        }
        addView(weekdays);
        for (int week = 0; week < 6; week++) {
            LinearLayout line = row();
            for (int i = 0; i < 7; i++) {
                TextView day = cell(line, "");
                day.setOnClickListener(v -> onDayTapped((Calendar) v.getTag()));
                days.add(day);
            }
            addView(line);
        }
        render();
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void setCurrentMonth(Calendar calendar) {
        month = startOfMonth(calendar);
        render();
    }

    public void setVisibleMonthRange(Calendar first, Calendar last) {
        firstMonth = startOfMonth(first);
        lastMonth = startOfMonth(last);
        if (month.before(firstMonth)) month = (Calendar) firstMonth.clone();
        if (month.after(lastMonth)) month = (Calendar) lastMonth.clone();
        render();
    }

    public void setFonts(Typeface typeface) {
        title.setTypeface(typeface);
        for (TextView label : labels) label.setTypeface(typeface);
        for (TextView day : days) day.setTypeface(typeface);
    }

    /** The picked start date, or null before the first tap. */
    public Calendar getStartDate() {
        return startDate;
    }

    /** The picked end date, or null until a range is complete. */
    public Calendar getEndDate() {
        return endDate;
    }

    private void onDayTapped(Calendar day) {
        if (startDate == null || endDate != null || day.before(startDate)) {
            startDate = day;
            endDate = null;
            render();
            if (listener != null) listener.onFirstDateSelected(startDate);
        } else {
            endDate = day;
            render();
            if (listener != null) listener.onDateRangeSelected(startDate, endDate);
        }
    }

    private void moveMonth(int by) {
        Calendar moved = (Calendar) month.clone();
        moved.add(Calendar.MONTH, by);
        if ((firstMonth != null && moved.before(firstMonth)) || (lastMonth != null && moved.after(lastMonth))) return;
        month = moved;
        render();
    }

    private void render() {
        title.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        Calendar prev = (Calendar) month.clone();
        prev.add(Calendar.MONTH, -1);
        previous.setEnabled(firstMonth == null || !prev.before(firstMonth));
        Calendar nextMonth = (Calendar) month.clone();
        nextMonth.add(Calendar.MONTH, 1);
        next.setEnabled(lastMonth == null || !nextMonth.after(lastMonth));
        int lead = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int length = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < days.size(); i++) {
            TextView cell = days.get(i);
            int dayOfMonth = i - lead + 1;
            if (dayOfMonth < 1 || dayOfMonth > length) {
                cell.setText("");
                cell.setTag(null);
                cell.setClickable(false);
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            Calendar day = (Calendar) month.clone();
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cell.setText(String.valueOf(dayOfMonth));
            cell.setTag(day);
            cell.setClickable(true);
            boolean picked = day.equals(startDate) || day.equals(endDate);
            boolean between = startDate != null && endDate != null && day.after(startDate) && day.before(endDate);
            cell.setBackgroundColor(picked ? SELECTED : between ? IN_RANGE : Color.TRANSPARENT);
        }
    }

    private static Calendar startOfMonth(Calendar calendar) {
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private TextView cell(LinearLayout row, String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }
}
