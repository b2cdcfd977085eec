/*
 * Shows a dialog with two cyclic wheels, the first filled from an hours array and the second from
 * a second array, and reports both picks as index and text. show(...) stores the listener, splits
 * one "a:b" string so its first part sets the first wheel and its second part sets the second,
 * then displays the dialog. The add button sends both indices and texts to the listener; every tap
 * dismisses the dialog and clears the listener.
 */
package com.brasavel.widget.wheel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;

public class K10TimeSwitchDialog extends Dialog implements View.OnClickListener {
	private String[] mHoursTimeArray;
	private String[] mScondTimeArray;
	private OnTimeRangeChooseListener mListener;
	
	private WheelView start_time;
	private WheelView end_time;
	
	public K10TimeSwitchDialog(Context context, int title, String[] hourstime, String[] secandtime) {
		super(context, R.style.dw_dialog);
		setContentView(R.layout.k10_dialog_add_time);
		this.mHoursTimeArray = hourstime;
		this.mScondTimeArray = secandtime;
		
		start_time = (WheelView) findViewById(R.id.start_time);
		start_time.setCyclic(true);
		
		end_time = (WheelView) findViewById(R.id.end_time);
		end_time.setCyclic(true);

		// A positive title is a string resource id; otherwise the layout's own title text stays.
		if (title > 0) {
			TextView tv = (TextView) findViewById(R.id.tv_title);
			tv.setText(title);
		}

		View cancelBtn = findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(this);
		View addBtn = findViewById(R.id.btn_add);
		addBtn.setOnClickListener(this);
		
		int selectTextSize = ScreenUtils.getfontsize(getContext(), 40);
		int unSelectTextSize = ScreenUtils.getfontsize(getContext(), 35);
		
		start_time.setTextSize(selectTextSize, unSelectTextSize);
		start_time.setVisibleItems(5);
		// The first wheel lists mHoursTimeArray and the second mScondTimeArray, so one value from
		// each array makes up the result.
		start_time.setAdapter(new ArrayWheelAdapter<String>(mHoursTimeArray));
		start_time.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

			}
		});
		
		end_time.setTextSize(selectTextSize, unSelectTextSize);
		end_time.setVisibleItems(5);
		end_time.setAdapter(new ArrayWheelAdapter<String>(mScondTimeArray));
		end_time.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add) {
			int start_time_int = start_time.getCurrentItem();
			int end_time_int = end_time.getCurrentItem();
			
			String start_time_str = start_time.getAdapter().getItem(start_time_int); 
			String end_time_str = end_time.getAdapter().getItem(end_time_int);
			
			if (mListener != null) {
				// Each index comes from getCurrentItem and each text from the same wheel's adapter
				// at that index, so the pair always matches.
				mListener.onTimeRangeChoose(start_time_int,start_time_str,end_time_int,end_time_str);
			}
		}
		dismiss();
		mListener = null;
	}
	
	//listener不能为null，否则抛出异常
	public void show(String initValue, OnTimeRangeChooseListener listener) {
		if (listener != null) {
			mListener = listener;
		} else {
			throw new NullPointerException("OnTimeRangeChooseListener cannot be null");
		}
		if (initValue != null) {
			// For "08:30", "08" is looked up in the hours array for start_time and "30" in the
			// second array for end_time; with no match or a part count other than two, the wheel
			// keeps its position, and among duplicates the last match wins.
			String[] split = initValue.split(":");
			if (split.length == 2) {
				String hours = split[0];
				String second = split[1];
				for (int i = 0; i < mHoursTimeArray.length; i++) {
					if (hours.equals(mHoursTimeArray[i])) {
						start_time.setCurrentItem(i);
					}
				}
				for (int j = 0; j < mScondTimeArray.length; j++) {
					if (second.equals(mScondTimeArray[j])) {
						end_time.setCurrentItem(j);
					}
				}
			}
		}
		super.show();
	}

	public interface OnTimeRangeChooseListener {
		public void onTimeRangeChoose(int start_time_index,String start_time_value,int end_time_index,String end_time_value);
	}
}
