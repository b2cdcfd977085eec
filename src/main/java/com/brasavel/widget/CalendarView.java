/*
 * Draws one month on a canvas as a header row of short weekday names above six rows of seven day
 * cells, and turns a tap into the date of the cell under it. The month field holds the first day
 * of the shown month at midnight. dayAt maps a grid cell to a day from it, and both onDraw and
 * onTouchEvent use dayAt with the same cell sizes, so what is drawn and what is hit agree. today
 * and limit are also set to midnight, which lets plain millisecond comparisons work per day.
 * clickLeftMonth and clickRightMonth move the month and redraw.
 */
package com.brasavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One month as a grid of weeks under a row of weekday names. A tap on a day reports that day,
 * except for days before the limit, which are greyed out. Months count from 0, as in Calendar.
 */
public class CalendarView extends View {
    /**
     * Six week rows fit any month: at most 31 days plus up to 6 blank leading cells is 37, which
     * is at most 42 cells. One more row is added for the header when the height is divided.
     */
    private static final int ROWS = 6;

    /**
     * Always day 1 at midnight, so DAY_OF_WEEK gives the column of the first day and adding months
     * never changes the day.
     */
    private final Calendar month = Calendar.getInstance();
    /**
     * Fixed when the view is built; its midnight time is compared exactly against each drawn day
     * to place the mark.
     */
    private final Calendar today = Calendar.getInstance();
    /**
     * Null means every day can be picked.
     */
    private Calendar limit;
    private OnItemClickListener onItemClickListener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] weekdays;
    /**
     * Where the last ACTION_DOWN landed, compared on ACTION_UP so that only a tap that stays in
     * one cell counts.
     */
    private float downX, downY;

    public interface OnItemClickListener {
        void OnItemClick(Date date);
    }

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startOfDay(month);
        month.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(today);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // A 14sp text size, converted to pixels.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        markPaint.setColor(Color.parseColor("#00a0e9"));
        // getShortWeekdays is indexed by the Calendar constants, with SUNDAY being 1, so the loop
        // copies Sunday to Saturday into columns 0 to 6.
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        weekdays = new String[7];
        for (int i = 0; i < 7; i++) {
            weekdays[i] = names[Calendar.SUNDAY + i];
        }
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** Days before this one can't be picked. */
    public void setLimitCalendar(Calendar limit) {
        // Setting the copy to midnight leaves the caller's calendar as it was.
        this.limit = (Calendar) limit.clone();
        startOfDay(this.limit);
        invalidate();
    }

    public String getYearAndmonth() {
        // Locale.US keeps the digits ASCII. The month gets +1 because MONTH counts from 0, so
        // MONTH 2 is written as "-03".
        return String.format(Locale.US, "%04d-%02d", getYear(), getmonth() + 1);
    }

    public int getYear() {
        return month.get(Calendar.YEAR);
    }

    public int getmonth() {
        return month.get(Calendar.MONTH);
    }

    public void clickLeftMonth() {
        month.add(Calendar.MONTH, -1);
        invalidate();
    }

    public void clickRightMonth() {
        month.add(Calendar.MONTH, 1);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // An UNSPECIFIED spec carries size 0, so the screen width is used instead.
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // Square cells over 7 bands. For example, width 1080 gives 154 * 7 = 1078 px, and
        // resolveSize may then cut this to the parent's limit.
        setMeasuredDimension(width, resolveSize(width / 7 * (ROWS + 1), heightMeasureSpec));
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        return getHeight() / (float) (ROWS + 1);
    }

    /** The day in a cell of the grid (row 0 is the first week), or null for a cell outside the month. */
    private Calendar dayAt(int row, int column) {
        // This is the column of day 1, from 0 (Sunday) to 6. It is valid only because month sits
        // on day 1.
        int first = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // If the month starts on a Wednesday, first is 3: row 0 column 3 gives day 1, and row 1
        // column 0 gives 7 + 0 - 3 + 1 = 5.
        int day = row * 7 + column - first + 1;
        if (day < 1 || day > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return null;
        }
        Calendar calendar = (Calendar) month.clone();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar;
    }

    private boolean isPickable(Calendar day) {
        // before is strict, so the limit day itself can be picked.
        return limit == null || !day.before(limit);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = cellWidth();
        float h = cellHeight();
        // ascent is negative and descent positive, so this offset centres the glyphs vertically on
        // y.
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
        textPaint.setColor(Color.parseColor("#666666"));
        for (int column = 0; column < 7; column++) {
            canvas.drawText(weekdays[column], w * column + w / 2, h / 2 + textOffset, textPaint);
        }
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < 7; column++) {
                Calendar day = dayAt(row, column);
                if (day == null) {
                    continue;
                }
                float x = w * column + w / 2;
                float y = h * (row + 1) + h / 2;
                boolean isToday = day.getTimeInMillis() == today.getTimeInMillis();
                if (isToday) {
                    // The circle is drawn before the number, so the white digits show on top of
                    // it.
                    canvas.drawCircle(x, y, Math.min(w, h) * 0.4f, markPaint);
                }
                // Today is always white, even when it falls before the limit.
                textPaint.setColor(isToday ? Color.WHITE
                        : isPickable(day) ? Color.parseColor("#222222") : Color.parseColor("#cccccc"));
                canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), x, y + textOffset, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Returning true on ACTION_DOWN is what lets this view receive the matching
                // ACTION_UP.
                return true;
            case MotionEvent.ACTION_UP:
                // The -1 skips the header band, so a tap on the weekday names gives row -1, which
                // is then rejected.
                int row = (int) (downY / cellHeight()) - 1;
                int column = (int) (downX / cellWidth());
                // Down and up must land in the same cell, so a drag across cells picks nothing.
                // column < 7 drops a touch at x == width, which would give column 7.
                if (row == (int) (event.getY() / cellHeight()) - 1 && column == (int) (event.getX() / cellWidth())
                        && row >= 0 && row < ROWS && column < 7) {
                    Calendar day = dayAt(row, column);
                    if (day != null && isPickable(day) && onItemClickListener != null) {
                        onItemClickListener.OnItemClick(day.getTime());
                    }
                }
                return true;
        }
        // Other actions, such as MOVE and CANCEL, go to the default View handling.
        return super.onTouchEvent(event);
    }
}
