/*
 * Shows year, month and day wheels in a dialog at the bottom of the screen. Wheel positions are
 * indexes: year is firstYear + index, month is index + 1, day is index + 1. select turns a date
 * into indexes and onClick turns them back. Any change of the year or month wheel rebuilds the day
 * wheel's adapter so that its length matches that month, including February in leap years.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brasavel.capsule.R;
import com.brasavel.widget.wheel.NumericWheelAdapter;
import com.brasavel.widget.wheel.OnWheelChangedListener;
import com.brasavel.widget.wheel.WheelView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Year, month and day wheels at the bottom of the screen; OK hands the date on as "yyyy-MM-dd".
 * The year wheel holds the given number of years up to this one.
 */
public class DateWindow extends Dialog implements View.OnClickListener {
    /** Years a birthday may lie back. */
    public static final int BIRTHDAY_YEAR_VALUE = 20;

    /**
     * The year at index 0 of the year wheel.
     */
    private final int firstYear;
    private final WheelView yearWheel;
    private final WheelView monthWheel;
    private final WheelView dayWheel;
    private DataListener dataListener;

    public interface DataListener {
        void setData(String date);
    }

    public DateWindow(Context context, int years) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_date_window);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        Calendar today = Calendar.getInstance();
        int thisYear = today.get(Calendar.YEAR);
        // At least one year is kept. For example, years = 20 with this year Y gives firstYear Y -
        // 19, so the wheel holds 20 entries ending at Y.
        firstYear = thisYear - Math.max(1, years) + 1;
        yearWheel = (WheelView) findViewById(R.id.date_year);
        monthWheel = (WheelView) findViewById(R.id.date_month);
        dayWheel = (WheelView) findViewById(R.id.date_day);
        yearWheel.setAdapter(new NumericWheelAdapter(firstYear, thisYear, null));
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, null));
        // One listener serves both wheels, because either one can change the month length.
        OnWheelChangedListener monthLength = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        yearWheel.addChangingListener(monthLength);
        monthWheel.addChangingListener(monthLength);
        findViewById(R.id.date_cancel).setOnClickListener(this);
        findViewById(R.id.date_ok).setOnClickListener(this);
        // The dialog opens on today's date.
        select(thisYear, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /** Turns the wheels to a "yyyy-MM-dd" date; other text leaves them as they are. */
    public void setDate(String date) {
        // null, or text that does not split into exactly three dash-separated parts, leaves the
        // wheels unchanged.
        String[] parts = date == null ? new String[0] : date.trim().split("-");
        if (parts.length != 3) {
            return;
        }
        try {
            select(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            // not a date: keep the wheels
        }
    }

    public void show(String date) {
        setDate(date);
        show();
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog; only OK reports a date.
        dismiss();
        if (v.getId() == R.id.date_ok && dataListener != null) {
            // Indexes go back to values here. For example, month index 1 and day index 8 produce
            // "-02-09".
            dataListener.setData(String.format(Locale.US, "%04d-%02d-%02d", firstYear + yearWheel.getCurrentItem(),
                    monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1));
        }
    }

    private void select(int year, int month, int day) {
        yearWheel.setCurrentItem(year - firstYear);
        monthWheel.setCurrentItem(month - 1);
        // The day adapter is rebuilt before the day is set, so a day such as 31 already has a
        // slot.
        updateDays();
        dayWheel.setCurrentItem(day - 1);
    }

    private void updateDays() {
        Calendar month = Calendar.getInstance();
        // clear drops the current time fields, so the calendar holds only the chosen year and
        // month on day 1.
        month.clear();
        month.set(firstYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
        // A new adapter from 1 to the month's length, for example 29 for February in a leap year.
        dayWheel.setAdapter(new NumericWheelAdapter(1, month.getActualMaximum(Calendar.DAY_OF_MONTH), null));
    }
}
