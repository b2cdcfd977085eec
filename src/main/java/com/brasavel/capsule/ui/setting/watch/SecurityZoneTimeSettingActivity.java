/*
 * Keeps the three values in fields, seeded from the intent or from defaults, and shows them
 * through showValues. Two rows change them: the range through an EditWheelDialog built on the
 * RepeatDays hour and minute labels, and the days through RepeatDays.choose. A change only updates
 * the fields and the labels. Nothing goes back until Save returns all three together; leaving any
 * other way returns no code 106, so the caller gets no new values.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.wheel.EditWheelDialog;

/**
 * The hours ("startHours", "endHours", "HH:mm") and days ("weekTime", seven '0'/'1') a safe zone
 * watches. Save answers SecurityZoneSetActivity with result code 106 and the same three extras.
 */
public class SecurityZoneTimeSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A custom code rather than RESULT_OK, so the caller must test for 106.
     */
    public static final int RESULT_TIME_SET = 106;

    @ViewInject(R.id.zone_time_tv_range)
    private TextView mRangeTv;
    @ViewInject(R.id.zone_time_tv_days)
    private TextView mDaysTv;

    private String mStartHours;
    private String mEndHours;
    private String mWeekTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_security_zone_time_setting, R.string.setting_time, R.string.save,
                this, true);
        ViewUtils.inject(this);
        Intent intent = getIntent();
        // Empty or missing extras fall back to 08:00 to 18:00 on all seven days.
        mStartHours = orDefault(intent.getStringExtra("startHours"), "08:00");
        mEndHours = orDefault(intent.getStringExtra("endHours"), "18:00");
        mWeekTime = orDefault(intent.getStringExtra("weekTime"), "1111111");
        showValues();
    }

    private static String orDefault(String value, String def) {
        return StringUtil.isEmpty(value) ? def : value;
    }

    private void showValues() {
        mRangeTv.setText(mStartHours + "-" + mEndHours);
        // For "0000000" the days label is empty, because RepeatDays.text adds only the days that
        // are set.
        mDaysTv.setText(RepeatDays.text(this, mWeekTime));
    }

    /**
     * Save, act_abs_btn_right, is not in this list; it reaches onClick because the activity is
     * passed to the title bar as its listener.
     */
    @OnClick({R.id.zone_time_layout_range, R.id.zone_time_layout_days})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zone_time_layout_range:
                // The dialog starts from the current "HH:mm" strings and returns the four parts
                // separately, which are joined back into "HH:mm": 07 and 30 give "07:30".
                new EditWheelDialog(this, R.string.setting_time, RepeatDays.HOURS, RepeatDays.MINUTES).show(mStartHours,
                        mEndHours, new EditWheelDialog.OnTimeRangeChooseListener() {
                            @Override
                            public void onTimeRangeChoose(String startHours, String startMinutes, String endHours,
                                                          String endMinutes) {
                                mStartHours = startHours + ":" + startMinutes;
                                mEndHours = endHours + ":" + endMinutes;
                                showValues();
                            }
                        });
                break;
            case R.id.zone_time_layout_days:
                RepeatDays.choose(this, mWeekTime, new RepeatDays.Listener() {
                    @Override
                    public void onChosen(String expression) {
                        // Only OK in the day dialog calls this; cancel keeps the old expression.
                        mWeekTime = expression;
                        showValues();
                    }
                });
                break;
            case R.id.act_abs_btn_right:
                Intent data = new Intent();
                data.putExtra("startHours", mStartHours);
                data.putExtra("endHours", mEndHours);
                data.putExtra("weekTime", mWeekTime);
                // All three values are returned, even when none of them changed.
                setResult(RESULT_TIME_SET, data);
                finish();
                break;
        }
    }
}
