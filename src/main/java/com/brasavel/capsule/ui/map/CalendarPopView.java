/*
 * A full-width popup that shows a month calendar under a year-month title with left and right
 * arrows. Each arrow steps the calendar one month and refreshes the title. It then shows or hides
 * the right arrow by comparing the calendar's year and month with the Date taken when the popup
 * was built. Day taps go straight from the calendar to the listener passed in, and setLimit gives
 * the calendar an earliest date counted back from today.
 */
package com.brasavel.capsule.ui.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.CalendarView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarPopView extends PopupWindow implements View.OnClickListener, View.OnTouchListener {

	TextView calendarCenter;
	ImageView calendarLeft, calendarRight;
	Date date;
	private CalendarView calendar;

	public CalendarPopView(Context context, CalendarView.OnItemClickListener onItemClickListener) {
		super(LayoutInflater.from(context).inflate(R.layout.view_caleander, null), ScreenUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.MyPopwindowCenter);
		setFocusable(true);
		setOutsideTouchable(true);

		getContentView().setOnTouchListener(this);

		// Taken once, so every later arrow check compares against this instant rather than the
		// time of the click.
		date = new Date();
		calendarCenter = (TextView) getContentView().findViewById(R.id.calendarCenter);
		calendarLeft = (ImageView) getContentView().findViewById(R.id.calendarLeft);
		calendarRight = (ImageView) getContentView().findViewById(R.id.calendarRight);

		calendar = (CalendarView) getContentView().findViewById(R.id.calendar);
		calendarLeft.setOnClickListener(this);
		calendarRight.setOnClickListener(this);
		calendar.setOnItemClickListener(onItemClickListener);
		calendarCenter.setText(calendar.getYearAndmonth());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calendarLeft:
			calendar.clickLeftMonth();
			calendarCenter.setText(calendar.getYearAndmonth());

			// Date.getYear() counts years from 1900, so adding 1900 gives the full year: for 2024
			// it returns 124, and 124 + 1900 = 2024. The right arrow stays visible while the shown
			// year is earlier. In the same year it stays visible only while the shown month is
			// below Date.getMonth(), which is zero-based.
			if (calendar.getYear() < date.getYear() + 1900) {
				calendarRight.setVisibility(View.VISIBLE);
			} else if (calendar.getYear() == date.getYear() + 1900) {
				if (calendar.getmonth() < date.getMonth()) {
					calendarRight.setVisibility(View.VISIBLE);
				} else {
					calendarRight.setVisibility(View.GONE);
				}
			} else {
				calendarRight.setVisibility(View.GONE);
			}

			break;
		case R.id.calendarRight:
			calendar.clickRightMonth();
			calendarCenter.setText(calendar.getYearAndmonth());

			// Mirror of the left-arrow rule after stepping forward: a later year, or the same year
			// with a month at or past the stored month, hides the right arrow so it cannot be
			// tapped again.
			if (calendar.getYear() > date.getYear() + 1900) {
				calendarRight.setVisibility(View.GONE);
			} else if (calendar.getYear() == date.getYear() + 1900) {
				if (calendar.getmonth() >= date.getMonth()) {
					calendarRight.setVisibility(View.GONE);
				} else {
					calendarRight.setVisibility(View.VISIBLE);
				}
			} else {
				calendarRight.setVisibility(View.VISIBLE);
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consume all touches on the content view
		if (isShowing()) {
			return true;
		}
		return true;
	}

	/**
	 * Today counts as the first day: for number 7 the calendar moves back 6 days, so the allowed
	 * range spans 7 days ending today, and number 1 leaves it at today.
	 */
	public void setLimit(int number) {
		Calendar toDayCalendar = GregorianCalendar.getInstance();
		toDayCalendar.add(Calendar.DATE, - number + 1);
		calendar.setLimitCalendar(toDayCalendar);
	}

}
