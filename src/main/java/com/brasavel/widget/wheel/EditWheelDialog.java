/*
 * Shows a dialog with four cyclic wheels that pick a start value and an end value, each made of
 * one entry from an hours array and one from a second array, and reports the four chosen strings.
 * The constructor builds and fills every wheel, then show(...) stores the listener, moves the
 * wheels to match two "a:b" strings and displays the dialog. A tap on the add button reads each
 * wheel's current index back through its adapter and passes the texts to the listener. Every tap
 * dismisses the dialog and drops the listener, so each display needs a fresh show call.
 */
package com.brasavel.widget.wheel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;

public class EditWheelDialog extends Dialog implements View.OnClickListener {
    private String[] mHoursTimeArray;
    private String[] mScondTimeArray;
    private OnTimeRangeChooseListener mListener;

    private WheelView mStarTimeHours;
    private WheelView mStarTimeSecond;
    private WheelView mEndTimeHours;
    private WheelView mEndTimeSecond;

    public EditWheelDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * The two arrays are kept by reference because show(...) later searches them by value to turn
     * the given texts into wheel indices.
     */
    public EditWheelDialog(Context context, int title, String[] hourstime, String[] secandtime) {
        super(context, R.style.dw_dialog);
        setContentView(R.layout.edit_k10_time_interval);
        this.mHoursTimeArray = hourstime;
        this.mScondTimeArray = secandtime;

        mStarTimeHours = findViewById(R.id.start_time_hours);
        // Cyclic wheels wrap from the last entry back to the first when scrolled.
        mStarTimeHours.setCyclic(true);

        mStarTimeSecond = findViewById(R.id.start_time_second);
        mStarTimeSecond.setCyclic(true);

        mEndTimeHours = findViewById(R.id.end_time_hours);
        mEndTimeHours.setCyclic(true);

        mEndTimeSecond = findViewById(R.id.end_time_second);
        mEndTimeSecond.setCyclic(true);

        // The title is used as a string resource id, so 0 or a negative value keeps whatever text
        // the layout already holds.
        if (title > 0) {
            TextView tv = findViewById(R.id.tv_title);
            tv.setText(title);
        }

        View cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);
        View addBtn = findViewById(R.id.btn_add);
        addBtn.setOnClickListener(this);

        // Selected entries use the size derived from 40 and the other visible entries the size
        // derived from 35; all four wheels share both sizes.
        int selectTextSize = ScreenUtils.getfontsize(getContext(), 40);
        int unSelectTextSize = ScreenUtils.getfontsize(getContext(), 35);

        mStarTimeHours.setTextSize(selectTextSize, unSelectTextSize);
        mStarTimeHours.setVisibleItems(5);
        // Both hour wheels share mHoursTimeArray and both second wheels share mScondTimeArray, so
        // one index means the same text on either side.
        mStarTimeHours.setAdapter(new ArrayWheelAdapter<>(mHoursTimeArray));
        mStarTimeHours.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

            }
        });

        mStarTimeSecond.setTextSize(selectTextSize, unSelectTextSize);
        mStarTimeSecond.setVisibleItems(5);
        mStarTimeSecond.setAdapter(new ArrayWheelAdapter<>(mScondTimeArray));
        mStarTimeSecond.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

            }
        });

        mEndTimeHours.setTextSize(selectTextSize, unSelectTextSize);
        mEndTimeHours.setVisibleItems(5);
        mEndTimeHours.setAdapter(new ArrayWheelAdapter<>(mHoursTimeArray));
        mEndTimeHours.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

            }
        });

        mEndTimeSecond.setTextSize(selectTextSize, unSelectTextSize);
        mEndTimeSecond.setVisibleItems(5);
        mEndTimeSecond.setAdapter(new ArrayWheelAdapter<>(mScondTimeArray));
        mEndTimeSecond.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the add button reports a choice; cancel or any other view routed here skips
        // straight to dismiss.
        if (v.getId() == R.id.btn_add) {
            int mStartTime_second = mStarTimeSecond.getCurrentItem();
            int mSrarttime_hours = mStarTimeHours.getCurrentItem();

            int mEndTime_second = mEndTimeSecond.getCurrentItem();
            int mEndTime_hours = mEndTimeHours.getCurrentItem();

            // Each wheel's current index is turned back into its text through that wheel's own
            // adapter, so the listener gets array entries, not positions.
            String startHours = mStarTimeHours.getAdapter().getItem(mSrarttime_hours);
            String startSecond = mStarTimeSecond.getAdapter().getItem(mStartTime_second);

            String endHours = mEndTimeHours.getAdapter().getItem(mEndTime_hours);
            String endSecond = mEndTimeSecond.getAdapter().getItem(mEndTime_second);
            if (mListener != null) {
                mListener.onTimeRangeChoose(startHours, startSecond, endHours, endSecond);

            }
        }
        dismiss();
        // Clearing the listener after dismiss keeps a later click from reaching a caller that did
        // not go through show again.
        mListener = null;
    }

    //listener不能为null，否则抛出异常
    public void show(String mStartTime, String mEndTime, OnTimeRangeChooseListener listener) {
        // The null check throws before any wheel is moved or the dialog is shown.
        if (listener != null) {
            mListener = listener;
        } else {
            throw new NullPointerException("OnTimeRangeChooseListener cannot be null");
        }
        if (mStartTime != null) {
            // For example "08:30" splits into "08" and "30"; "08:30:00" gives three parts and
            // "08:" gives one, because split drops trailing empty strings, so either leaves the
            // start wheels where they were.
            String[] split = mStartTime.split(":");
            if (split.length == 2) {
                String hours = split[0];
                String second = split[1];
                // The search does not stop at the first hit, so with duplicate entries the last
                // matching index wins; with no match the wheel keeps its current position.
                for (int i = 0; i < mHoursTimeArray.length; i++) {
                    if (hours.equals(mHoursTimeArray[i])) {
                        mStarTimeHours.setCurrentItem(i);
                    }
                }
                for (int j = 0; j < mScondTimeArray.length; j++) {
                    if (second.equals(mScondTimeArray[j])) {
                        mStarTimeSecond.setCurrentItem(j);
                    }
                }
            }
        }
        if (mEndTime != null) {
            String[] split = mEndTime.split(":");
            if (split.length == 2) {
                String hours = split[0];
                String second = split[1];
                for (int i = 0; i < mHoursTimeArray.length; i++) {
                    if (hours.equals(mHoursTimeArray[i])) {
                        mEndTimeHours.setCurrentItem(i);
                    }
                }
                for (int j = 0; j < mScondTimeArray.length; j++) {
                    if (second.equals(mScondTimeArray[j])) {
                        mEndTimeSecond.setCurrentItem(j);
                    }
                }
            }
        }
        // Wheel positions are set before the base show so the dialog opens already on the
        // requested values.
        super.show();
    }

    public interface OnTimeRangeChooseListener {
        public void onTimeRangeChoose(String startHours, String startSecond, String endHours, String endSecond);
    }
}
