package com.brasavel.widget;

import android.content.Context;

import com.brasavel.capsule.R;
import com.brasavel.widget.wheel.K10TimeSwitchDialog;
import com.brasavel.widget.wheel.WheelView;

/**
 * Picks a "start-end" range, both ends from the same list of times.
 */
public class TimeRangeDialog extends K10TimeSwitchDialog {
    private final String[] times;

    public interface OnTimeRangeChooseListener extends K10TimeSwitchDialog.OnTimeRangeChooseListener {
    }

    public TimeRangeDialog(Context context, int title, String[] times) {
        super(context, title, times, times);
        this.times = times;
    }

    /** range is "HH:mm-HH:mm"; an end that is not in the list leaves its wheel where it was. */
    public void show(String range, OnTimeRangeChooseListener listener) {
        String[] ends = range == null ? new String[0] : range.split("-");
        if (ends.length == 2) {
            select(R.id.start_time, ends[0]);
            select(R.id.end_time, ends[1]);
        }
        super.show(null, listener);
    }

    private void select(int wheelId, String time) {
        for (int i = 0; i < times.length; i++) {
            if (times[i].equals(time)) {
                ((WheelView) findViewById(wheelId)).setCurrentItem(i);
            }
        }
    }
}
